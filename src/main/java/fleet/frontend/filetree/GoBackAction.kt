/*
 * Stateless click handler that fires the Back trigger on the action context of the handler scope
 * it receives.
 */
package fleet.frontend.filetree

import noria.model.CommonTrigger
import noria.model.performAction
import noria.ui.events.HandlerScope

internal object GoBackAction : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    performAction(handlerScope.actionContext, CommonTrigger.Back)
  }
}
