/*
 * Confirms the selected path-completion entry by firing the list's Confirm action through the
 * scope's internal action context.
 */
package fleet.frontend.filetree

import noria.model.PerformScope
import noria.model.performAction
import noria.ui.components.list.ListSelectionActionId

internal object ConfirmPathCompletion : (PerformScope) -> Unit {
  override fun invoke(performScope: PerformScope): Unit {
    performAction(performScope.__internalActionContext, ListSelectionActionId.Confirm.id)
  }
}
