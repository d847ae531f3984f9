/*
 * Builds the dialog's entry column and decides which field owns the Confirm action. In a new-file
 * dialog, the name input takes Confirm and its own focus requester and is followed by a 12dp
 * spacer. The combobox is always shown and always gets its focus requester. It carries Confirm
 * only when there is no name input. Both handlers perform the ConfirmDialog trigger.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionPresentation
import noria.model.CommonTrigger
import noria.ui.core.contextActions

@Composable
internal fun NoriaContext.FileDialogTopEntryColumn(dialog: FileDialogEntity,
                                                  nameInputFocusRequester: FocusRequester,
                                                  comboboxFocusRequester: FocusRequester) {
    // Only this branch or the combobox's letIf condition can hold, so exactly one field carries
    // the Confirm action.
    if (dialog.newFile) {
        newFileTextInput(dialog,
                         Modifier.contextActions(Action(FileDialogActionIds.Confirm.id,
                                                        presentation = ActionPresentation("Confirm"),
                                                        triggers = setOf(CommonTrigger.Confirm),
                                                        perform = NameInputConfirmAction))
                             .focusRequester(nameInputFocusRequester))
        // This 12dp is the same gap that ColumnMeasurePolicy adds below its first child.
        Spacer(modifier = Modifier.height(12.dp))
    }
    // The combobox gets the Confirm action only under !dialog.newFile, the opposite of the branch
    // above.
    Combobox(dialog,
             Modifier.focusRequester(comboboxFocusRequester)
                 .letIf(!dialog.newFile) {
                     contextActions(
                         Action(FileDialogActionIds.Confirm.id,
                                presentation = ActionPresentation("Confirm"),
                                triggers = setOf(CommonTrigger.Confirm),
                                perform = ComboboxConfirmAction))
                 })
}
