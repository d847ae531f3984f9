/*
 * Publishes focus data for one workspace tree item: the item as the cursor, the files that actions
 * should target, and, for non-expandable items in trees that allow navigation, non-maximized
 * navigation data that resolves the item's view locations.
 */
package fleet.frontend.filetree

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.NavigationData
import fleet.frontend.navigation.NavigationDataKeys
import noria.ui.core.FocusDataContext

internal class WorkspaceItemFocusData(
  private val workspaceItem: WorkspaceTreeItem,
  private val filesTreeOptions: FilesTreeOptions,
) : (FocusDataContext) -> Unit {
  override fun invoke(focusData: FocusDataContext) {
    focusData.put(WorkspaceTreeDataKeys.cursorTreeItem, workspaceItem)
    // A missing selection key is treated as an empty selection.
    val selectedTreeItems: List<WorkspaceTreeItem> = focusData.get(WorkspaceTreeDataKeys.selectedTreeItems) ?: listOf()
    // Acting on a selected item acts on the whole selection.
    focusData.put(FleetDataKeys.files, if (selectedTreeItems.contains(workspaceItem)) {
      // Files follow the selection order, and items without a context file are dropped.
      selectedTreeItems.mapNotNull { (if (it == workspaceItem) workspaceItem else it).contextFile() }
    } else {
      listOfNotNull(workspaceItem.contextFile())
    })
    when {
      filesTreeOptions.allowNavigation && !workspaceItem.expandable -> focusData.put(NavigationDataKeys.navigationData, NavigationData(
        openViewMaximized = false) {
        workspaceItemViewLocations(workspaceItem)
      })
    }
  }
}
