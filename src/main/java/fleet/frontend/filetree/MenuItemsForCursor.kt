package fleet.frontend.filetree

import androidx.compose.runtime.State
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.model.ActionContext

internal class MenuItemsForCursor(
  private val treeCursorState: State<WorkspaceTreeItem?>,
  private val actionContext: ActionContext,
) : (NoriaContext) -> List<MenuItem> {

  /**
   * Items come from the cursor item's root; no cursor or no root yields an empty list, which
   * closes the popup.
   */
  override fun invoke(scope: NoriaContext): List<MenuItem> {
    treeCursorState.value?.let { treeCursor ->
      treeCursor.root?.let { root ->
        return root.menuItems(scope, treeCursor, actionContext)
      }
    }
    return emptyList()
  }
}
