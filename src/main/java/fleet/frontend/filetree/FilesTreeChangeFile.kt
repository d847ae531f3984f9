/*
 * Database change that records a file picked in the dialog. In new-file mode the target becomes
 * the file's parent directory and the name field is prefilled with the file's name; otherwise the
 * file itself becomes the target.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.FSFile
import noria.ui.components.createTextInputData

internal class FilesTreeChangeFile(
  private val dialogData: FileDialogEntity,
  private val entry: FSEntry,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope): Unit {
    if (dialogData.newFile) {
      change.set(dialogData, FileDialogEntity.targetEntryAttr, (entry as FSFile).parent)
      change.set(dialogData, FileDialogEntity.newFileNameAttr, createTextInputData(entry.name))
    } else change.set(dialogData, FileDialogEntity.targetEntryAttr, entry)
  }
}
