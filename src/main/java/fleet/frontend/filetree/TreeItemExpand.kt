/*
 * Forwards an expand request to the captured tree item with the action context; the closure
 * context is unused.
 */
package fleet.frontend.filetree

import noria.ClosureContext
import noria.model.ActionContext

internal class TreeItemExpand(
  private val treeItem: WorkspaceTreeItem,
) : (ClosureContext, ActionContext) -> Unit {
  override fun invoke(thisTreeItem: ClosureContext, actionContext: ActionContext) {
    treeItem.expand(actionContext)
  }
}
