/*
 * Expands one path-and-item pair into pairs for those children that are FileWorkspaceTreeItem
 * instances. The children function is called with ClosureContext, then FileItemFilter selects and
 * FileItemPairMapper tags each child with a path extended by the parent's key, lazily as the
 * sequence is consumed.
 */
package fleet.frontend.filetree

import noria.ClosureContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItem

internal object FileItemExpander : (Pair<TreePath, TreeItem<WorkspaceTreeItem>>) -> Sequence<Pair<TreePath, TreeItem<WorkspaceTreeItem>>> {
  override fun invoke(parentPair: Pair<TreePath, TreeItem<WorkspaceTreeItem>>): Sequence<Pair<TreePath, TreeItem<WorkspaceTreeItem>>> {
    val (path, item) = parentPair
    return (item.children).invoke(ClosureContext).asSequence().filter(FileItemFilter).map(FileItemPairMapper(parent = item, path = path))
  }
}
