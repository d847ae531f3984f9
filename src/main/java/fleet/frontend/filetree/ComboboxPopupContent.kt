/*
 * Renders a file dialog's path text field and runs path completion alongside it. A background
 * effect, scoped to the dialog entity, consumes completion commands from the receive channel and
 * writes results into completionState. Pressing the field's action sends the typed text as a
 * command on the send channel. The field's style and validation popup are then derived from
 * completionState and the dialog's validation error.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import androidx.compose.runtime.Composable
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.ui.components.validationErrorPopup
import fleet.kernel.withEntities

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

import noria.NoriaContext
import noria.StateCell
import noria.model.components.TextInputData
import noria.ui.components.PopupConstraints
import noria.ui.components.TextInput
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle
import noria.ui.components.textInputModel
import noria.ui.events.HandlerScope

internal class ComboboxPopupContent(
    private val textInputDataState: StateCell<TextInputData>,
    private val completionSendChannel: SendChannel<PathCompletionCommand>,
    private val dialogData: FileDialogEntity,
    private val completionState: StateCell<PathCompletionResult?>,
    private val completionReceiveChannel: ReceiveChannel<PathCompletionCommand>,
) {
  @Composable
  operator fun invoke(withCloseablePopup: NoriaContext) {
    withCloseablePopup.LaunchedBackgroundEffect {
      withEntities(dialogData) {
        collectPathCompletions(dialogData, completionReceiveChannel, completionState)
      }
    }
    val textInputData = withCloseablePopup.run {
      val onAction: HandlerScope.(String) -> Unit = { content ->
        completionSendChannel.trySend(PathCompletionCommand(content, true))
      }
      textInputModel(textInputDataState, null, onAction)
    }
    // The error is shown only while no completion result is present. For example, a validation
    // error alongside a non-null completion result yields the default style and no popup.
    val shouldShowErrorState =
      dialogData.targetDirectoryValidationError != null && completionState.read() == null

    withCloseablePopup.TextInput(
      textInputData,
      modifier =
        Modifier.validationErrorPopup(
          dialogData.targetDirectoryValidationError?.takeIf { shouldShowErrorState },
          Modifier.padding(top = 4.dp).fillMaxWidth(),
          PopupConstraints.ParentWidth,
        ),
      textInputStyle =
        if (shouldShowErrorState) {
          withCloseablePopup.errorTextInputStyle()
        } else {
          withCloseablePopup.defaultTextInputStyle()
        },
    )
  }
}
