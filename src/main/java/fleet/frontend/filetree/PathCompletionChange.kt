/*
 * Applies a path-completion result to the file dialog inside a database change. A null entry
 * changes nothing. Otherwise the directory validation error is cleared. A directory clears the
 * target, is added to the history and triggers a new completion request, while any other entry
 * becomes the target.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.FileDialogHistory
import fleet.frontend.filetree.chooser.currentDirectory
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.util.ValidationError
import kotlinx.coroutines.channels.SendChannel

internal class PathCompletionChange(
  private val entry: FSEntry?,
  private val dialogData: FileDialogEntity,
  private val completionSendChannel: SendChannel<PathCompletionCommand>,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope): Unit {
    if (entry != null) {
      change.set(
        dialogData,
        FileDialogEntity.targetDirectoryValidationErrorAttr,
        null as ValidationError?,
      )
      when {
        entry is FSDirectory -> {
          change.set(dialogData, FileDialogEntity.targetEntryAttr, null as FSEntry?)
          // Skipping the current directory keeps the same directory from being pushed onto the
          // history twice.
          if (entry != currentDirectory(dialogData)) change.set(
            dialogData.history,
            FileDialogHistory.historyAttr,
            dialogData.history.history.add(entry),
          )
          // trySend does not suspend inside the change; if the send fails, the request for
          // completions of the updated path text is dropped.
          completionSendChannel.trySend(PathCompletionCommand(dialogData.pathText(), false))
        }
        else -> {
          change.set(dialogData, FileDialogEntity.targetEntryAttr, entry)
        }
      }
    }
  }
}
