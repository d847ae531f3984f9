/*
 * Composable body of the tree's context-menu popup. It gathers the current action context, asks
 * the cursor item's root for menu items, and shows them in a menu at least 220 dp wide.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuOrigin
import noria.NoriaContext
import noria.StateCell
import noria.ui.core.ActionContextCollector

internal class ContextMenuPopupContent(
  private val actionContextCollector: ActionContextCollector,
  private val treeCursorState: State<WorkspaceTreeItem?>,
  private val menuOriginState: StateCell<MenuOrigin?>,
) : @Composable (NoriaContext) -> Unit {

  @Composable
  override fun invoke(scope: NoriaContext) {
    val actionContext = actionContextCollector
      .collectActionContext()
      .put(IN_EMPTY_SPACE, Unit)
    // The list is empty when there is no cursor or the cursor item has no root.
    val menuItems = MenuItemsForCursor(treeCursorState, actionContext)(scope)

    if (menuItems.isNotEmpty()) {
      scope.Menu(menuItems, modifier = Modifier.widthIn(min = 220.dp))
    }
    else {
      // close the menu if there are no menu items for the current tree cursor
      menuOriginState.update(ClearMenuOrigin)
    }
  }
}
