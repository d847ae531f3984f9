/*
 * Opens each local path with the file manager's openFile, launching one coroutine per path so the
 * openings run independently.
 */
package fleet.frontend.filetree

import kotlinx.coroutines.launch
import noria.model.PerformScope
import noria.model.Requirement
import noria.windowManagement.api.FileManager
import noria.windowManagement.extensions.openFile

internal class OpenInAssociatedApplicationCallback(private val localPaths: List<String>,
                                                   private val fileManager: Requirement<FileManager>) : (PerformScope) -> Unit {
  override fun invoke(performScope: PerformScope) {
    localPaths.forEach { pathString ->
      performScope.coroutineScope.launch {
        // The FileManager requirement is resolved inside each coroutine, and an empty path list
        // launches nothing.
        performScope.getValue(fileManager).openFile(pathString)
      }
    }
  }
}
