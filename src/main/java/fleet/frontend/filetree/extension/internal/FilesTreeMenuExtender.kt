/*
 * Contract through which a contributor supplies extra files-tree menu items for an action context.
 */
package fleet.frontend.filetree.extension.internal

import androidx.compose.runtime.Composable
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.model.ActionContext

interface FilesTreeMenuExtender {
  /**
   * A null result contributes nothing, since the caller drops it.
   */
  @Composable
  fun NoriaContext.menuItems(actionContext: ActionContext): List<MenuItem>?
}
