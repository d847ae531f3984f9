/*
 * A change callback that, when run inside a database change scope, marks the dialog's target
 * directory as inaccessible by storing a fixed validation error.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.util.ValidationError

internal class ComboboxAccessError(private val dialogData: FileDialogEntity) : (ChangeScope) -> Unit {

  override fun invoke(scope: ChangeScope) {
    scope[dialogData, FileDialogEntity.targetDirectoryValidationErrorAttr] = ValidationError("Couldn't access file")
  }

}
