/*
 * Presents an "up" action for a file dialog. The action is hidden when there is no current
 * directory. Otherwise its callback adds the parent directory to the dialog history and then sets
 * the target entry to the history's current item.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.FileDialogHistory
import fleet.frontend.filetree.chooser.currentDirectory
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change
import kotlinx.coroutines.launch
import noria.model.PresenterScope

class FileDialogNavUpDynamic(val dialog: DialogEntity<FileDialogEntity>) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope) {
    if (dialog.userEntity.currentDirectory() == null) {
      presenterScope.setHidden(true)
    } else {
      presenterScope.callback {
        coroutineScope.launch {
          change {
            if (dialog.exists()) {
              // Read again inside the transaction, because the directory may have changed or been
              // deleted since the presenter ran.
              val directory = dialog.userEntity.currentDirectory()
              if (directory != null && directory.exists()) {
                // Can be null, and it is still added to history.
                val parent: FSDirectory? = directory.parent
                set(dialog.userEntity.history, FileDialogHistory.historyAttr, dialog.userEntity.history.history.add(parent))
                set(dialog.userEntity, FileDialogEntity.targetEntryAttr, dialog.userEntity.history.history.current())
              }
            }
          }
        }
      }
    }
  }
}
