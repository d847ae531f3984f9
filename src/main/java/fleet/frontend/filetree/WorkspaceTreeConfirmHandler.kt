/*
 * Handles a confirm event on the workspace tree: it calls confirm on up to itemsToNavigateLimit
 * items, in list order, with the handler's action context, then stops propagation.
 */
package fleet.frontend.filetree

import noria.model.Propagate
import noria.ui.components.tree.TreeItem
import noria.ui.events.HandlerScope

internal class WorkspaceTreeConfirmHandler(private val itemsToNavigateLimit: Int) : (HandlerScope, List<TreeItem<out WorkspaceTreeItem>>) -> Propagate {
  override fun invoke(handlerScope: HandlerScope, treeItems: List<TreeItem<out WorkspaceTreeItem>>): Propagate {
    // With a limit of 3 and five selected items, only the first three are confirmed, and a limit
    // of zero confirms none.
    val itemsToConfirm: Iterable<TreeItem<WorkspaceTreeItem>> = (treeItems.take(this.itemsToNavigateLimit)) as Iterable<TreeItem<WorkspaceTreeItem>>
    for (treeItem: TreeItem<WorkspaceTreeItem> in itemsToConfirm) {
      treeItem.item.confirm(handlerScope.actionContext)
    }
    return Propagate.STOP
  }
}
