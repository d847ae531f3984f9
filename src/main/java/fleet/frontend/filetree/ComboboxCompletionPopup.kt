/*
 * A composable that renders the path completion popup for the dialog. It passes the popup the
 * channel for sending completion commands and the state cell holding the latest completion result.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.frontend.filetree.chooser.FileDialogEntity
import kotlinx.coroutines.channels.SendChannel
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTenterScope
import noria.impl.RTexitScope

@Composable
internal fun NoriaContext.ComboboxCompletionPopup(
  dialogData: FileDialogEntity,
  completionSendChannel: SendChannel<PathCompletionCommand>,
  completionState: StateCell<PathCompletionResult?>,
) {
  // the popup content is rendered in its own runtime scope
  RTenterScope(99)
  pathCompletionPopup(dialogData, completionSendChannel, completionState)
  // Exit must pair with the enter call above, so that content after the popup is not rendered
  // inside its scope.
  RTexitScope()
}
