/*
 * Publishes the file tree's state as focus data for actions and navigation: the model, the
 * selected items, the cursor item, and a derived list of target items. The context files of those
 * targets are published too. For targets that are not expandable and have a resolvable location, a
 * navigation entry is also published.
 */
package fleet.frontend.filetree

import fleet.api.location
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.NavigationData
import fleet.frontend.navigation.NavigationDataKeys
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigationLocation
import fleet.navigation.common.api.ViewLocation
import noria.ui.components.tree.TreeModel
import noria.ui.components.tree.onTreeSelectionChange
import noria.ui.components.tree.treeCursor
import noria.ui.core.FocusDataContext

internal class FileTreeFocusDataSetup(
  private val treeModel: TreeModel<WorkspaceTreeItem>,
  private val options: FilesTreeOptions,
) : (FocusDataContext) -> Unit {

  override fun invoke(focusData: FocusDataContext) {
    focusData.put(WorkspaceTreeDataKeys.treeModel, treeModel)
    val treeSelection = treeModel.onTreeSelectionChange()
    focusData.put(WorkspaceTreeDataKeys.selectedTreeItems,
      treeSelection.map { it.item })
    val cursor = treeModel.treeCursor()
    focusData.put(WorkspaceTreeDataKeys.cursorTreeItem, cursor?.item)

    // the cursor item is the action target unless it is already part of the selection
    val actionTargetItems = if (cursor != null && !treeSelection.contains(cursor)) listOf(cursor) else treeSelection
    // Keyboard-bound tree actions (New File, Rename, Delete ...) act on these items.
    focusData.put(WorkspaceTreeDataKeys.TargetTreeItems, actionTargetItems.map { it.item })
    // Targets without a context file are dropped, so this list can be shorter than the targets or
    // empty.
    focusData.put(FleetDataKeys.files, actionTargetItems.mapNotNull {
      it.item.contextFile()
    })

    // Expandable targets are skipped. For example, one expandable item and two leaves yield at
    // most two locations, and fewer if an address has no location.
    val viewLocations = actionTargetItems.filter { !it.item.expandable }.mapNotNull {
      it.item.contextFile()?.fileAddress?.location()
    }.map {
      ViewLocation(
        fileViewId,
        FileViewLocation(it.navigationLocation()),
      )
    }
    // Navigation data is put only when the options allow navigation and at least one location
    // exists; otherwise the key stays unset.
    if (options.allowNavigation && viewLocations.isNotEmpty()) {
      focusData.put(NavigationDataKeys.navigationData,
        NavigationData(
          restorable = false,
          navigation = { viewLocations },
        ))
    }
  }
}
