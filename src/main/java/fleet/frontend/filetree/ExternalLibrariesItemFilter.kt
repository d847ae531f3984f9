/*
 * Keeps only tree children whose item is an ExternalLibrariesTreeItem, for use as a sequence
 * filter.
 */
package fleet.frontend.filetree

import noria.ui.components.tree.TreeItem

internal object ExternalLibrariesItemFilter : (TreeItem<WorkspaceTreeItem>) -> Boolean {
  override fun invoke(child: TreeItem<WorkspaceTreeItem>): Boolean =
    child.item is ExternalLibrariesTreeItem
}
