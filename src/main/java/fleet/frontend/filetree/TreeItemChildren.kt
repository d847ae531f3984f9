/*
 * Maps each child of the item, in order, to a tree item built with the same files-tree options; an
 * item without children yields an empty list.
 */
package fleet.frontend.filetree

import noria.ClosureContext
import noria.ui.components.tree.TreeItem

internal class TreeItemChildren(
  private val item: WorkspaceTreeItem,
  private val filesTreeOptions: FilesTreeOptions,
) : (ClosureContext) -> List<TreeItem<WorkspaceTreeItem>> {
  override fun invoke(thisTreeItem: ClosureContext): List<TreeItem<WorkspaceTreeItem>> {
    return item.children.map {
      it.treeItem(filesTreeOptions)
    }
  }
}
