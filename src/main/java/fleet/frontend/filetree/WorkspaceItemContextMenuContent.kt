/*
 * Shows the context menu for one workspace tree item. It first builds an action context from the
 * collector. The item's root then picks menu items for that context. If there are items, a Menu is
 * shown whose actions can close the popup through popupShownState. If there are none,
 * menuOriginState is cleared instead.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuOrigin
import fleet.frontend.FilesKeyboardNavigation
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.navigation.NavigationData
import fleet.frontend.navigation.NavigationDataKeys
import fleet.frontend.settings.queryFrontendSettings

import noria.NoriaContext
import noria.StateCell
import noria.ui.core.ActionContextCollector
import noria.ui.core.contextActions
import noria.ui.core.focusData

@Composable
internal fun NoriaContext.ContextMenuContents(
  actionContextCollector: ActionContextCollector,
  workspaceItem: WorkspaceTreeItem,
  filesTreeOptions: FilesTreeOptions,
  popupShownState: StateCell<Boolean>,
  menuOriginState: StateCell<MenuOrigin?>,
) {
  // Adds the item under the cursor, then picks targets from the selection and may add navigation
  // data; the run block yields the final context.
  val actionContext = run {
    val baseActionContext = actionContextCollector.collectActionContext()
      .put(WorkspaceTreeDataKeys.cursorTreeItem, workspaceItem)
    // A missing selection key counts as empty, so the cursor-only branch is taken.
    val selectedTreeItems = baseActionContext.get(WorkspaceTreeDataKeys.selectedTreeItems) ?: emptyList()
    val currentTreeItem = workspaceItem
    // Example: with the cursor on B and selection [A, B], the files of A and B are used; with the
    // cursor on C, only C's file is used. Items whose contextFile is null are dropped.
    val selectedNodes = when (currentTreeItem in selectedTreeItems) {
      true -> {
        // act on all selected nodes
        selectedTreeItems.mapNotNull {
          when (it == currentTreeItem) {
            true -> currentTreeItem.contextFile()
            else -> it.contextFile()
          }
        }
      }

      false -> {
        // only cursor node is used for action
        listOfNotNull(currentTreeItem.contextFile())
      }
    }

    // FleetDataKeys.files can be shorter than TargetTreeItems, because the tree targets keep items
    // that have no context file.
    val treeItemActionContext = baseActionContext.put(FleetDataKeys.files, selectedNodes)
      // The tree actions work on the same items as the file actions.
      .put(WorkspaceTreeDataKeys.TargetTreeItems, if (currentTreeItem in selectedTreeItems) selectedTreeItems else listOf(currentTreeItem))
    // Only non-expandable items get navigation data, and only when the options allow it; view
    // locations are computed lazily, when navigate is called.
    if (filesTreeOptions.allowNavigation && !workspaceItem.expandable) {
      treeItemActionContext.put(NavigationDataKeys.navigationData,
                                         NavigationData(requestFocus = false,
                                                        navigate = { actionContextViewLocations(workspaceItem) }))
    }
    else treeItemActionContext
  }

  // The item's root decides which menu items apply to this context.
  val menuActionItems = workspaceItem.root.run {
    menuItems(workspaceItem, actionContext)
  }

  if (menuActionItems.isNotEmpty()) {
    // In Select keyboard mode, focus data links the menu to this item and its tree options.
    val keyboardSelection = queryFrontendSettings(FleetFrontendSettingsKeys.filesKeyboardNavigation) == FilesKeyboardNavigation.Select
    val modifier = when (keyboardSelection) {
      true -> Modifier.focusData(WorkspaceItemFocusData(workspaceItem, filesTreeOptions))
      else -> Modifier
    }.widthIn(min = 220.dp)
    // Each handler gets a ClosePopupAction bound to popupShownState so it can hide the popup.
    val handlerElements = createWorkspaceItemContextActions(filesTreeOptions, ClosePopupAction(popupShownState))
    Menu(menuActionItems, modifier = modifier.contextActions(handlerElements))
  }
  else {
    // SideEffect clears the origin after this composition is applied, not during it.
    SideEffect(ClearMenuOriginAction(menuOriginState))
  }
}
