// Stand-in for the host IDE's window management (noria.windowManagement.extensions): desktop requests, recorded and printed.
package noria.windowManagement.extensions

import noria.windowManagement.api.DesktopRequests
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

suspend fun FileManager.openFile(path: String) {
  DesktopRequests.record("open file $path")
}

suspend fun WindowManager.openUrl(url: String) {
  DesktopRequests.record("open url $url")
}

suspend fun revealFileInManager(fileManager: FileManager, path: String) {
  DesktopRequests.record("reveal $path")
}

/** The name the desktop gives its file manager. */
fun getDisplayName(fileManager: FileManager): String {
  val os = System.getProperty("os.name").lowercase()
  return when {
    os.startsWith("mac") -> "Finder"
    os.startsWith("windows") -> "Explorer"
    else -> "File Manager"
  }
}
