/*
 * Composable that builds context-menu items for the tree cursor by delegating to the root of the
 * cursor's item with the given action context.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.model.ActionContext

internal class MenuItemsForCursor(
  private val treeCursorState: State<WorkspaceTreeItem?>,
  private val actionContext: ActionContext,
) : @Composable (NoriaContext) -> List<MenuItem> {

  @Composable
  override fun invoke(scope: NoriaContext): List<MenuItem> {
    // The return happens inside the nested lets; a null cursor or a null root falls through to the
    // empty list.
    treeCursorState.value?.let { treeCursor ->
      treeCursor.root?.let { root ->
        return with(root) { scope.menuItems(treeCursor, actionContext) }
      }
    }
    return emptyList()
  }
}
