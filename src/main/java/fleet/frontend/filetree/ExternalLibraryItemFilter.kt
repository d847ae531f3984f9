/*
 * Keeps only tree children whose item is an ExternalLibraryTreeItem, for use as a sequence filter.
 */
package fleet.frontend.filetree

import noria.ui.components.tree.TreeItem

internal object ExternalLibraryItemFilter : (TreeItem<WorkspaceTreeItem>) -> Boolean {
  override fun invoke(child: TreeItem<WorkspaceTreeItem>): Boolean = child.item is ExternalLibraryTreeItem
}
