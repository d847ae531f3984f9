/*
 * A change callback that removes any validation error from the dialog's target directory field,
 * without checking that the dialog entity still exists.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.filetree.chooser.FileDialogEntity

internal class ComboboxClearTargetError(private val dialogData: FileDialogEntity) : (ChangeScope) -> Unit {

  override fun invoke(scope: ChangeScope) {
    scope[dialogData, FileDialogEntity.targetDirectoryValidationErrorAttr] = null
  }

}
