/*
 * Pairs each child tree item with a TreePath built from the parent's key and the incoming path.
 * All siblings share that path, which leads to their parent.
 */
package fleet.frontend.filetree

import noria.model.components.TreePath
import noria.ui.components.tree.TreeItem

internal class ExternalLibraryPairMapper(private val parent: TreeItem<WorkspaceTreeItem>, private val path: TreePath) : (TreeItem<WorkspaceTreeItem>) -> Pair<TreePath, TreeItem<WorkspaceTreeItem>> {
  override fun invoke(child: TreeItem<WorkspaceTreeItem>): Pair<TreePath, TreeItem<WorkspaceTreeItem>> = Pair<TreePath, TreeItem<WorkspaceTreeItem>>(TreePath(parent.key, path), child)
}
