package fleet.frontend.filetree

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

internal class TreeItemRenderer(
  private val item: WorkspaceTreeItem,
  private val path: TreePath,
  private val opts: TreeItemOpts,
) : (NoriaContext) -> Unit {
  override fun invoke(noriaContext: NoriaContext) {
    // Every RTenterScope must be matched by RTexitScope after rendering, or the scopes stay
    // unbalanced.
    RTenterScope(noriaContext, 299)
    item.render(noriaContext, path, opts)
    RTexitScope(noriaContext)
  }
}
