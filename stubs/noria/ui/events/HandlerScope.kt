// Stand-in for the host IDE's UI events (noria.ui.events): what an input handler sees.
package noria.ui.events

import noria.model.ActionContext
import noria.model.CommonDataKeys
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator

/** The scope of an input handler: the action context where the input happened. */
open class HandlerScope(
  private val actionContextCollector: ActionContextCollector,
  val initiator: Initiator = Initiator.MouseEvent,
) {
  open val actionContext: ActionContext
    get() = actionContextCollector.collectActionContext().put(CommonDataKeys.initiator, initiator)
}
