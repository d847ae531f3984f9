/*
 * A change callback that clears the target directory validation error, but only while the dialog
 * entity still exists in the database.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.chooser.FileDialogEntity

internal class ComboboxClearValidationError(private val dialogData: FileDialogEntity) : (ChangeScope) -> Unit {

  override fun invoke(scope: ChangeScope) {
    // The dialog entity may already be gone when the change runs, so the write is skipped then.
    if (dialogData.exists()) {
      scope[dialogData, FileDialogEntity.targetDirectoryValidationErrorAttr] = null
    }
  }

}
