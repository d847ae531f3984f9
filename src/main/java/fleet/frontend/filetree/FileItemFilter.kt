/*
 * Keeps only tree children whose item is a FileWorkspaceTreeItem, for use as a sequence filter.
 */
package fleet.frontend.filetree

import noria.ui.components.tree.TreeItem

internal object FileItemFilter : (TreeItem<WorkspaceTreeItem>) -> Boolean {
  override fun invoke(child: TreeItem<WorkspaceTreeItem>): Boolean = child.item is FileWorkspaceTreeItem
}
