/*
 * Computes, on each presentation, the local files that canOpenInBrowser accepts. It registers a
 * callback only when at least one such file exists, and that callback opens each one as a file URL
 * in the window.
 */
package fleet.frontend.filetree

import fleet.frontend.isOnLocalMachine
import fleet.frontend.navigation.ContextFile
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.launch
import noria.model.PresenterScope
import noria.model.Requirement
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.openUrl

// Presenter of ShowInBrowserAction, which declares the requirements.
internal class ShowInBrowserDynamic(
  private val files: Requirement<List<ContextFile>>,
  private val window: Requirement<WindowManager>,
) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope): Unit = presenterScope.run {
    // A file is kept only when both checks pass.
    val localFiles = getValue(files)
      .filter { it.fileAddress.isOnLocalMachine() && it.fileAddress.canOpenInBrowser() }
      .map { it.fileAddress.path.joinToString() }

    if (localFiles.isNotEmpty()) {
      callback {
        // All URLs open in one launched coroutine, one file after another.
        coroutineScope.launch {
          // encodeURLPath percent-encodes the path, so a space becomes %20 and the file URL stays
          // valid.
          localFiles.forEach { file ->
            getValue(window).openUrl("file://${file.encodeURLPath()}")
          }
        }
      }
    }
  }
}
