// Stand-in for the host IDE's forked Compose runtime: the runtime's error logger (prints).
package androidx.compose.runtime

object RuntimeLogger {
  val logger: Logger = Logger()

  class Logger internal constructor() {
    fun error(t: Throwable, message: String) {
      System.err.println("[runtime] ERROR $message: $t")
    }
  }
}
