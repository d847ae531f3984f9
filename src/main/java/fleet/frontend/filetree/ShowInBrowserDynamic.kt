package fleet.frontend.filetree

import fleet.frontend.isOnLocalMachine
import fleet.frontend.actions.FleetDataKeys
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.Presenter
import noria.windowManagement.extensions.openUrl

internal val showInBrowserAction: ActionBuilder.() -> Presenter = {
  val files = required(FleetDataKeys.files)
  val window = required(CommonDataKeys.windowManager)
  dynamic {
    // Files must be both local and openable in a browser. Anything else is skipped.
    val localFiles = getValue(files)
      .filter { it.fileAddress.isOnLocalMachine() && it.fileAddress.canOpenInBrowser() }
      .map { it.fileAddress.path.joinToString() }

    if (localFiles.isNotEmpty()) {
      callback {
        coroutineScope.launch {
          localFiles.forEach { file ->
            getValue(window).openUrl("file://${file.encodeURLPath()}")
          }
        }
      }
    }
  }
}
