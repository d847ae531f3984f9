/*
 * Confirm handler for the new-file name input that performs the ConfirmDialog trigger on its
 * action context.
 */
package fleet.frontend.filetree

import kotlinx.coroutines.CoroutineScope
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.performAction

val NameInputConfirmAction: CoroutineScope.(ActionContext) -> Propagate = { actionContext ->
    actionContext.performAction(CommonTrigger.ConfirmDialog)
}
