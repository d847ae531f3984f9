/*
 * Selects tree items with the given action context, up to a limit.
 */
package fleet.frontend.filetree

import noria.model.ActionContext
import noria.ui.components.tree.TreeItem

internal class SelectNavigatedItems(
  private val itemsToNavigateLimit: Int,
) {
  suspend operator fun invoke(value: Pair<List<TreeItem<WorkspaceTreeItem>>, ActionContext>) {
    val (list: List<TreeItem<WorkspaceTreeItem>>, key: ActionContext) = value
    // take caps the count, so a limit of 3 over five items selects only the first three.
    for (treeItem in list.take(itemsToNavigateLimit)) {
      treeItem.item.select(key)
    }
  }
}
