/*
 * Registers each workspace tree action id as a key-boundable action and reports them, and adds a
 * tree-model helper that expands one path within a single state update.
 */
package fleet.frontend.filetree

import fleet.frontend.actions.registerKeyBoundableAction
import fleet.frontend.actions.reportedActions
import fleet.kernel.plugins.ContributionScope
import noria.ClosureContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeModel

fun ContributionScope.registerWorkspaceTreeActionIds() {
  WorkspaceTreeActionIds.entries.forEach {
    registerKeyBoundableAction(it.id)
  }

  reportedActions { WorkspaceTreeActionIds.entries.map { it.id } }
}


// Expands the node at the given path if it is present and expandable, calling its onExpand handler first.
internal fun TreeModel<*>.expandPath(actionContext: ActionContext, path: TreePath) = state.update {
  // Already expanded paths keep the state unchanged, so onExpand fires only once.
  if (!it.expansions.contains(path)) {
    // Paths missing from the list model index resolve to null.
    when (val item = listModel.index.read()[path]?.let { listModel.nth(ClosureContext, it).item }) {
      null -> it
      else -> if (item.expandable) {
        item.onExpand?.invoke(ClosureContext, actionContext)
        // The path also becomes the scroll target.
        it.copy(expansions = it.expansions.add(path), scrollTo = path)
      }
      else it
    }
  }
  else it
}
