// Stand-in for the host IDE's utilities: enum sets and the operating system this process runs on.
package fleet.util

typealias EnumSet<E> = java.util.EnumSet<E>

fun <E : Enum<E>> enumSetOf(first: E, vararg rest: E): EnumSet<E> = java.util.EnumSet.of(first, *rest)

/** The operating system of this process. */
class Os private constructor(name: String) {
  val isMac: Boolean = name.startsWith("mac") || name.startsWith("darwin")
  val isWindows: Boolean = name.startsWith("windows")
  val isLinux: Boolean = name.startsWith("linux")

  @JvmName("isMacFunction")
  fun isMac(): Boolean = isMac

  companion object {
    val INSTANCE: Os = Os(System.getProperty("os.name").lowercase())
  }
}
