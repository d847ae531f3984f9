/*
 * Closes a file dialog by launching a transaction that runs the dialog's cancel hook and then
 * deletes the dialog entity.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists

import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change

import kotlinx.coroutines.launch

import noria.model.PerformScope
import noria.model.Propagate

internal class FileDialogCloseCallback(private val dialog: DialogEntity<FileDialogEntity>) :
  (PerformScope) -> Unit {
  override fun invoke(it: PerformScope) {
    it.coroutineScope.launch {
      change {
        // If a close is requested twice, this check stops the second one from calling onCancel
        // again.
        if (dialog.exists()) {
          dialog.userEntity.onCancel?.invoke()
          delete(dialog)
        }
      }
    }
    Propagate.STOP
  }
}
