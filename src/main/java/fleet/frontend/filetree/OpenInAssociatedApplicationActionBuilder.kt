/*
 * Builds an action that opens the selected files through the file manager data key. On each
 * presentation it keeps only local, non-directory files and sets a callback only when at least one
 * remains.
 */
package fleet.frontend.filetree

import fleet.frontend.isOnLocalMachine
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.ui.gotoPanel.REVEAL_IN_EXTERNAL_ACTION_TAG
import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

// Opens the selected local, non-directory files with the application the OS associates with them.
internal val openInAssociatedApplicationBuilder: ActionBuilder.() -> Presenter = {
  val filesReq = required(FleetDataKeys.files)
  val fileManager = required(CommonDataKeys.fileManagerActionDataKey)

  shortcut(CommonTrigger.OpenInAssociatedApplication)
  allowSupervisor()
  tags(REVEAL_IN_EXTERNAL_ACTION_TAG)

  dynamic {
    val files = getValue(filesReq)
    // Directories and files not on the local machine are dropped, and each remaining address path
    // is joined into one string.
    val localPaths = files.filter { it.fileType != ContextFileType.Directory }.filter { it.fileAddress.isOnLocalMachine() }.map {
      it.fileAddress.path.joinToString()
    }
    if (localPaths.isNotEmpty()) {
      callback {
        val manager = getValue(fileManager)
        // The manager is read only when the callback runs, and open is called once per path, in
        // selection order.
        localPaths.forEach { path -> manager.open(path) }
      }
    }
  }
}
