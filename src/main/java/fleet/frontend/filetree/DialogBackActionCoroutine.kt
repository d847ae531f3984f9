/*
 * Steps a file dialog back through its directory history in one change transaction. It passes
 * backUntil a predicate that holds for non-null directories whose entity is gone, then sets the
 * dialog's target entry to the new current history entry.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists

import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.FileDialogHistory
import fleet.frontend.filetree.chooser.backUntil
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope

internal class DialogBackActionCoroutine(private val dialog: DialogEntity<FileDialogEntity>) {
  suspend operator fun invoke(scope: CoroutineScope) {
    change {
      // When the dialog was deleted or there is no earlier entry, nothing changes.
      if (dialog.exists() && dialog.userEntity.history.history.hasPrev()) {
        dialog.userEntity.history[FileDialogHistory.historyAttr] =
          dialog.userEntity.history.history.backUntil { dir ->
            dir != null && !dir.exists()
          } // skip directories that no longer exist
        dialog.userEntity[FileDialogEntity.targetEntryAttr] = dialog.userEntity.history.history.current()
      }
    }
  }
}
