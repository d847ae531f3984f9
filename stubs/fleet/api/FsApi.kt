// Stand-in for the host IDE's file-system API: requests to a file system and their data.
package fleet.api

import kotlinx.coroutines.channels.ReceiveChannel

enum class FileType { Directory, Symlink, Regular, Other }

data class FileAttributes(
  val fileType: FileType,
  val isSymlink: Boolean,
  val isHidden: Boolean,
  /** Whether names in this directory differ by case (meaningful for directories). */
  val caseSensitivity: Boolean,
)

sealed class SymlinkTarget {
  data class Target(val path: ProtocolPath, val attributes: FileAttributes) : SymlinkTarget()
  data object Broken : SymlinkTarget()
}

/** One entry of a directory listing. */
data class FileInfo(
  val name: String,
  val fileType: FileType,
  val symlinkTarget: SymlinkTarget? = null,
  val attributes: FileAttributes? = null,
)

val FileInfo.isDirectory: Boolean get() = fileType == FileType.Directory

val FileAttributes.isDirectory: Boolean get() = fileType == FileType.Directory

val FileInfo.isDirectoryOrDirectorySymlink: Boolean
  @JvmName("isDirectoryOrDirectorySymlinkProperty") get() = isDirectory || (symlinkTarget as? SymlinkTarget.Target)?.attributes?.isDirectory == true

@JvmName("isDirectoryOrDirectorySymlinkFun")
fun FileInfo.isDirectoryOrDirectorySymlink(): Boolean = isDirectoryOrDirectorySymlink

fun isDirectoryOrDirectorySymlink(info: FileInfo): Boolean = info.isDirectoryOrDirectorySymlink

/** Why a file-system request failed. */
sealed class IOError {
  abstract val message: String

  data class FileAlreadyExists(override val message: String) : IOError()
  data class NotFound(override val message: String) : IOError()
  data class AccessDenied(override val message: String) : IOError()
  data class NotDirectory(override val message: String) : IOError()
  data class DirectoryNotEmpty(override val message: String) : IOError()
  data class Other(override val message: String) : IOError()
}

/** How a file operation treats its target: [New] requires that it does not exist yet. */
enum class OpenMode { New }

/** A change seen under a watched directory. */
data class FsEvent(val path: ProtocolPath, val kind: Kind) {
  enum class Kind { Created, Deleted, Modified, Overflow }
}

interface FsWatch {
  /**
   * Events under [path] until the channel is cancelled or the directory goes away.
   * [depth] is how many levels below [path] are of interest.
   */
  suspend fun watch(path: ProtocolPath, depth: Int): ReceiveChannel<FsEvent>
}

/** Read requests to one file system. */
interface FsApi : FsWatch {
  suspend fun listDirectory(path: ProtocolPath, withAttributes: Boolean): RpcResult<List<FileInfo>, IOError>
  suspend fun fileAttributes(path: ProtocolPath, followLink: Boolean): RpcResult<FileAttributes, IOError>
  /** The real path with every symlink resolved. */
  suspend fun canonicalize(path: ProtocolPath): RpcResult<ProtocolPath, IOError>
}

val FsApi.watch: FsWatch get() = this

suspend fun FsApi.fileAttributesOrNull(path: ProtocolPath, followLink: Boolean = false): FileAttributes? =
  fileAttributes(path, followLink).getOrNull()

suspend fun FsApi.exists(path: ProtocolPath): Boolean = fileAttributes(path, followLink = false).isSuccess
