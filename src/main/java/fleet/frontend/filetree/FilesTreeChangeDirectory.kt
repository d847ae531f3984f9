/*
 * Database change that enters a directory in the file dialog by appending it to the dialog's
 * navigation history.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.FileDialogHistory
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry

internal class FilesTreeChangeDirectory(
  private val dialogData: FileDialogEntity,
  private val entry: FSEntry,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope): Unit {
    change.set(
      dialogData.history,
      FileDialogHistory.historyAttr,
      dialogData.history.history.add(entry as FSDirectory),
    )
    // Clearing the target means no entry stays selected once the shown directory changes.
    change.set(dialogData, FileDialogEntity.targetEntryAttr, null as FSEntry?)
  }
}
