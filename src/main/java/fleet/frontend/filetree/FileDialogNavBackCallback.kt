package fleet.frontend.filetree

import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.layout.DialogEntity
import kotlinx.coroutines.launch
import noria.model.PerformScope

/**
 * Launches DialogBackActionCoroutine for this dialog on the perform scope's coroutine scope.
 */
class FileDialogNavBackCallback(val dialog: DialogEntity<FileDialogEntity>) : (PerformScope) -> Unit {
  override fun invoke(performScope: PerformScope) {
    performScope.coroutineScope.launch { DialogBackActionCoroutine(dialog)(this) }
  }
}
