/*
 * Confirm handler for the combobox that performs the ConfirmDialog trigger on the same action
 * context.
 */
package fleet.frontend.filetree

import kotlinx.coroutines.CoroutineScope
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.performAction

val ComboboxConfirmAction: CoroutineScope.(ActionContext) -> Propagate = { actionContext ->
    actionContext.performAction(CommonTrigger.ConfirmDialog)
}
