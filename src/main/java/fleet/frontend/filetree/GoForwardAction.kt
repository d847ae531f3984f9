/*
 * Stateless click handler that fires the Forward trigger on the action context of the handler
 * scope it receives, matching GoBackAction.
 */
package fleet.frontend.filetree

import noria.model.CommonTrigger
import noria.model.performAction
import noria.ui.events.HandlerScope

internal object GoForwardAction : (HandlerScope) -> Unit {
  override fun invoke(handlerScope: HandlerScope) {
    performAction(handlerScope.actionContext, CommonTrigger.Forward)
  }
}
