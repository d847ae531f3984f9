/*
 * Moves a file dialog forward in its navigation history, doing the update in a database change
 * from a coroutine launched on the perform scope.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.FileDialogHistory
import fleet.frontend.filetree.chooser.forwardUntil
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change
import kotlinx.coroutines.launch
import noria.model.PerformScope

class FileDialogNavForwardCallback(val dialog: DialogEntity<FileDialogEntity>) : (PerformScope) -> Unit {
  override fun invoke(performScope: PerformScope) {
    performScope.coroutineScope.launch {
      change {
        // The dialog is checked again because the launched coroutine may run after the dialog is
        // gone. The history is rewritten via forwardUntil with IsDeletedDirectory first, and only
        // then is the target entry read from it.
        if (dialog.exists() && dialog.userEntity.history.history.hasNext()) {
          set(dialog.userEntity.history, FileDialogHistory.historyAttr, dialog.userEntity.history.history.forwardUntil(IsDeletedDirectory))
          set(dialog.userEntity, FileDialogEntity.targetEntryAttr, dialog.userEntity.history.history.current())
        }
      }
    }
  }
}
