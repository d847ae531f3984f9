// Stand-in for the host IDE's window management (noria.windowManagement.api): mouse buttons, the file manager and window manager services (requests are recorded and printed, nothing is launched).
package noria.windowManagement.api

enum class MouseButton { Left, Right, Middle }

/** Requests handed to the desktop (open a file or URL, reveal a file), in order. */
object DesktopRequests {
  private val recorded = mutableListOf<String>()

  val requests: List<String> @Synchronized get() = recorded.toList()

  @Synchronized
  fun record(request: String) {
    recorded.add(request)
    println("[desktop] $request")
  }
}

/** The desktop's file manager. */
object FileManager {
  fun open(path: String) {
    DesktopRequests.record("open $path")
  }
}

/** The desktop's window manager (browser and external applications). */
object WindowManager
