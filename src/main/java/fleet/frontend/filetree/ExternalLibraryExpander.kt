/*
 * Expands one path-and-item pair into pairs for those children that are ExternalLibraryTreeItem
 * instances. Children are fetched through ClosureContext, then filtered by
 * ExternalLibraryItemFilter and tagged by ExternalLibraryPairMapper with a path extended by the
 * parent's key, lazily as the sequence is consumed.
 */
package fleet.frontend.filetree

import noria.ClosureContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItem

internal object ExternalLibraryExpander : (Pair<TreePath, TreeItem<WorkspaceTreeItem>>) -> Sequence<Pair<TreePath, TreeItem<WorkspaceTreeItem>>> {
  override fun invoke(parentPair: Pair<TreePath, TreeItem<WorkspaceTreeItem>>): Sequence<Pair<TreePath, TreeItem<WorkspaceTreeItem>>> {
    val (path, parent) = parentPair
    return parent.children(ClosureContext).asSequence().filter(ExternalLibraryItemFilter).map(ExternalLibraryPairMapper(parent = parent, path = path))
  }
}
