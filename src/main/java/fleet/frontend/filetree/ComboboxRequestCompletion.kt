/*
 * An action that reads the text currently in the input and sends it as a path completion command,
 * with its flag set to true.
 */
package fleet.frontend.filetree

import kotlinx.coroutines.channels.SendChannel
import noria.StateCell
import noria.model.PerformScope
import noria.model.components.TextInputData
import noria.readNonReactive

internal class ComboboxRequestCompletion(
  private val completionSendChannel: SendChannel<PathCompletionCommand>,
  private val textInputDataState: StateCell<TextInputData>,
) : (PerformScope) -> Unit {

  override fun invoke(it: PerformScope) {
    val query = textInputDataState.readNonReactive().content
    // trySend does not suspend, so if the channel cannot take the command right now, the command
    // is dropped.
    completionSendChannel.trySend(
      PathCompletionCommand(query, true)
    )
  }

}
