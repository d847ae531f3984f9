/*
 * This is the last step of the row rendering chain. It renders the workspace item at its path with
 * the given options, through the item's own render extension, between RTenterScope and
 * RTexitScope.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

internal class TreeItemRenderer(
  private val item: WorkspaceTreeItem,
  private val path: TreePath,
  private val opts: TreeItemOpts,
) {
  @Composable
  operator fun invoke(noriaContext: NoriaContext) {
    RTenterScope(noriaContext, 299)
    with(item) { noriaContext.render(path, opts) }
    RTexitScope(noriaContext)
  }
}
