/*
 * Presents an action that flips the dialog's show-hidden-files setting. Its label comes from the
 * current value, so while hidden files are shown it offers to hide them, and the other way round.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.FileDialogSettingsEntity
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change
import kotlinx.coroutines.launch
import noria.model.PresenterScope

class FileDialogToggleHiddenDynamic(val dialog: DialogEntity<FileDialogEntity>) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope) {
    presenterScope.setName(if (dialog.userEntity.settings.showHiddenFiles) "Hide Hidden Files" else "Show Hidden Files")
    presenterScope.callback {
      coroutineScope.launch {
        change {
          // The negation reads the setting inside the transaction rather than reusing the value
          // that built the label.
          if (dialog.exists()) {
            set(dialog.userEntity.settings, FileDialogSettingsEntity.showHiddenFilesAttr, !dialog.userEntity.settings.showHiddenFiles)
          }
        }
      }
    }
  }
}
