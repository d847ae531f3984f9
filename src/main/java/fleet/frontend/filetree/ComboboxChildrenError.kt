/*
 * A change callback that turns an I/O error into the dialog's target directory validation error
 * through fileError, replacing any error stored there before.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.IOError
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.util.fileError

internal class ComboboxChildrenError(private val dialogData: FileDialogEntity, private val ioError: IOError) : (ChangeScope) -> Unit {

  override fun invoke(scope: ChangeScope) {
    scope[dialogData, FileDialogEntity.targetDirectoryValidationErrorAttr] = fileError(ioError)
  }

}
