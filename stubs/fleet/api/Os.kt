// Stand-in for the host IDE's file-system API: the operating system of a file system host.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
enum class Os {
  Linux, Mac, Windows,
  /** A host without a real file system behind it. */
  Imaginary;

  companion object {
    /** The OS this program runs on. */
    val current: Os by lazy {
      val name = System.getProperty("os.name").lowercase()
      when {
        name.startsWith("windows") -> Windows
        name.startsWith("mac") || name.startsWith("darwin") -> Mac
        else -> Linux
      }
    }
  }
}

val Os.isWindows: Boolean get() = this == Os.Windows

val Os.separator: String get() = if (isWindows) "\\" else "/"
