// Stand-in for the host IDE's file-system API: host ids, roots, protocol paths and file addresses.
package fleet.api

import kotlinx.serialization.Serializable

/** Names one machine (file system host) of the workspace. */
@Serializable
data class HostId(val id: String) {
  override fun toString(): String = id
}

/** A file-system root as the OS names it: "/" on Unix, "C:\" on Windows. */
@Serializable
data class Root(val name: String) {
  override fun toString(): String = name

  /** The separator the root's paths use. */
  internal val separator: Char get() = if (name.endsWith('\\')) '\\' else '/'
}

/** An absolute path: a root and the names below it, without separators. */
@Serializable
data class ProtocolPath(val root: Root, val components: List<String>) {

  /** The last name, or the root itself for a root path. */
  val name: String get() = components.lastOrNull() ?: root.name

  fun parent(): ProtocolPath? = if (components.isEmpty()) null else copy(components = components.dropLast(1))

  fun child(name: String): ProtocolPath = copy(components = components + name)

  /** The path as the OS writes it: "/home/u/a.txt", "C:\dir\a.txt". */
  fun joinToString(): String = joinToString(root.separator)

  fun joinToString(separator: Char): String =
    if (components.isEmpty()) root.name
    else root.name.trimEnd('/', '\\') + separator + components.joinToString(separator.toString())

  override fun toString(): String = joinToString()

  companion object {
    private val windowsRoot = Regex("""^([A-Za-z]):([\\/]|$)""")

    /**
     * Parses an absolute path written for [os]; "." parts are dropped and ".." goes one level up
     * (never above the root). Relative or empty text gives null.
     */
    fun ofOrNull(text: String, os: Os): ProtocolPath? {
      val (root, rest) = if (os.isWindows) {
        val match = windowsRoot.find(text) ?: return null
        Root(match.groupValues[1].uppercase() + ":\\") to text.substring(match.value.length)
      }
      else {
        if (!text.startsWith("/")) return null
        Root("/") to text.substring(1)
      }
      return ProtocolPath(root, normalize(emptyList(), rest.split(*separatorsOf(os))))
    }

    internal fun separatorsOf(os: Os): CharArray = if (os.isWindows) charArrayOf('\\', '/') else charArrayOf('/')

    internal fun normalize(base: List<String>, names: List<String>): List<String> =
      names.fold(base) { acc, name ->
        when (name) {
          "", "." -> acc
          ".." -> acc.dropLast(1)
          else -> acc + name
        }
      }
  }
}

/** A file or folder on one host of the workspace. */
@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath) {
  override fun toString(): String = "$hostId:${path.joinToString()}"
}

val FileAddress.name: String get() = path.name

/** The part after the last dot of the name ("html" for "index.html"); null when there is none. */
val FileAddress.extension: String?
  get() = name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(it + 1) }

fun FileAddress.parent(): FileAddress? = path.parent()?.let { FileAddress(hostId, it) }

/** The ancestors, nearest first, up to the root. */
val FileAddress.parents: Sequence<FileAddress>
  get() = generateSequence(parent()) { it.parent() }

/** The address of [name] below this one; "a/b" goes two levels down, "." and ".." are resolved. */
fun FileAddress.resolveChild(name: String): FileAddress {
  val separators = if (path.root.separator == '\\') charArrayOf('\\', '/') else charArrayOf('/')
  return FileAddress(hostId, path.copy(components = ProtocolPath.normalize(path.components, name.split(*separators))))
}

/** True when [other] is this address or one of its ancestors. */
fun FileAddress.startsWith(other: FileAddress): Boolean =
  hostId == other.hostId && path.root == other.path.root &&
  path.components.size >= other.path.components.size &&
  path.components.subList(0, other.path.components.size) == other.path.components

/** A place in a file, as navigation takes it (the start of the file). */
data class FileLocation(val fileAddress: FileAddress)

fun FileAddress.location(): FileLocation = FileLocation(this)
