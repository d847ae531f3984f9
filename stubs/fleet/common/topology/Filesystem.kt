// Stand-in for the host IDE's topology: the file system of this machine over java.nio.
package fleet.common.topology

import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.FileType
import fleet.api.FsApi
import fleet.api.FsEvent
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.Root
import fleet.api.RpcResult
import fleet.api.SymlinkTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.NotDirectoryException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.io.path.name
import com.jetbrains.rhizomedb.entity

/** Who serves a file system; [connected] while requests can reach it. */
data class FsProvider(val connected: Boolean, val shared: Boolean)

val FsProvider.available: Boolean get() = connected

/** A file system of the workspace: here always the one of this machine, through java.nio. */
class Filesystem(
  val hostId: HostId,
  private val nio: FileSystem = FileSystems.getDefault(),
) : FsApi {
  val os: Os = Os.current
  /** Whether names differing only by case are different files (by the OS's default). */
  val caseSensitivity: Boolean = os == Os.Linux
  val provider: FsProvider = FsProvider(connected = true, shared = true)
  val roots: List<Root> get() = nio.rootDirectories.map { Root(it.toString()) }

  fun toNioPath(path: ProtocolPath): Path = nio.getPath(path.root.name, *path.components.toTypedArray())

  fun toProtocolPath(path: Path): ProtocolPath {
    val absolute = path.toAbsolutePath().normalize()
    return ProtocolPath(Root(absolute.root.toString()), absolute.map { it.toString() })
  }

  override suspend fun listDirectory(path: ProtocolPath, withAttributes: Boolean): RpcResult<List<FileInfo>, IOError> = io {
    val dir = toNioPath(path)
    Files.newDirectoryStream(dir).use { stream ->
      stream.mapNotNull { child ->
        // An entry removed while listing is left out.
        val attributes = try { attributesOf(child, followLink = false) } catch (e: NoSuchFileException) { return@mapNotNull null }
        FileInfo(child.name, attributes.fileType, if (attributes.isSymlink) symlinkTargetOf(child) else null,
                 attributes.takeIf { withAttributes })
      }
    }
  }

  override suspend fun fileAttributes(path: ProtocolPath, followLink: Boolean): RpcResult<FileAttributes, IOError> = io {
    attributesOf(toNioPath(path), followLink)
  }

  override suspend fun canonicalize(path: ProtocolPath): RpcResult<ProtocolPath, IOError> = io {
    toProtocolPath(toNioPath(path).toRealPath())
  }

  override suspend fun watch(path: ProtocolPath, depth: Int): ReceiveChannel<FsEvent> = watcher.watch(path)

  suspend fun createFile(path: ProtocolPath): RpcResult<Unit, IOError> = io {
    Files.createFile(toNioPath(path))
    Unit
  }

  suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError> = io {
    Files.createDirectories(toNioPath(path))
    Unit
  }

  /** Moves or renames; the target must not exist. */
  suspend fun move(from: ProtocolPath, to: ProtocolPath): RpcResult<Unit, IOError> = io {
    Files.move(toNioPath(from), toNioPath(to))
    Unit
  }

  /** Copies a file or a whole folder; the target must not exist. Symlinks are copied as links. */
  suspend fun copy(from: ProtocolPath, to: ProtocolPath, source: Filesystem = this): RpcResult<Unit, IOError> = io {
    val src = source.toNioPath(from)
    val dst = toNioPath(to)
    if (Files.exists(dst, LinkOption.NOFOLLOW_LINKS)) throw FileAlreadyExistsException(dst.toString())
    Files.walk(src).use { paths ->
      paths.forEach { p -> Files.copy(p, dst.resolve(src.relativize(p).toString()), LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES) }
    }
  }

  /** Deletes a file, a link or a whole folder with its contents (links are not followed). */
  suspend fun deleteRecursively(path: ProtocolPath): RpcResult<Unit, IOError> = io {
    val target = toNioPath(path)
    if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw NoSuchFileException(target.toString())
    Files.walk(target).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }
  }

  /** Deletes one file, link or empty folder. */
  suspend fun delete(path: ProtocolPath): RpcResult<Unit, IOError> = io { Files.delete(toNioPath(path)) }

  suspend fun readText(path: ProtocolPath): RpcResult<String, IOError> = io { Files.readString(toNioPath(path)) }

  private fun attributesOf(path: Path, followLink: Boolean): FileAttributes {
    val options = if (followLink) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
    val basic = Files.readAttributes(path, BasicFileAttributes::class.java, *options)
    val type = when {
      basic.isSymbolicLink -> FileType.Symlink
      basic.isDirectory -> FileType.Directory
      basic.isRegularFile -> FileType.Regular
      else -> FileType.Other
    }
    // Unix: a leading dot; Windows: the hidden attribute.
    val hidden = runCatching { Files.isHidden(path) }.getOrDefault(false)
    return FileAttributes(type, basic.isSymbolicLink, hidden, caseSensitivity)
  }

  private fun symlinkTargetOf(link: Path): SymlinkTarget =
    try {
      val real = link.toRealPath()
      SymlinkTarget.Target(toProtocolPath(real), attributesOf(real, followLink = true))
    }
    catch (e: IOException) {
      SymlinkTarget.Broken
    }

  private suspend fun <T> io(body: () -> T): RpcResult<T, IOError> = withContext(Dispatchers.IO) {
    try {
      RpcResult.success(body())
    }
    catch (e: IOException) {
      RpcResult.failure(ioError(e))
    }
    catch (e: SecurityException) {
      RpcResult.failure(IOError.AccessDenied(e.message ?: "Access denied"))
    }
  }

  private val watcher by lazy { NioWatcher(nio.newWatchService(), this) }

  override fun toString(): String = "Filesystem($hostId)"

  companion object {
    /** The file system of this machine. */
    val local: Filesystem by lazy { Filesystem(HostId("local")) }

    /** The registered file system of [hostId] (see [registerFilesystem]). */
    fun lookup(hostId: HostId): Filesystem? = FilesystemEntity.hostIdAttr.entity(hostId)?.filesystem
  }
}

internal fun ioError(e: IOException): IOError {
  val text = e.message ?: e.toString()
  return when (e) {
    is FileAlreadyExistsException -> IOError.FileAlreadyExists(text)
    is NoSuchFileException -> IOError.NotFound(text)
    is AccessDeniedException -> IOError.AccessDenied(text)
    is NotDirectoryException -> IOError.NotDirectory(text)
    is DirectoryNotEmptyException -> IOError.DirectoryNotEmpty(text)
    else -> IOError.Other(text)
  }
}

/**
 * One java.nio WatchService per file system, read by one daemon thread, handing events to the
 * channels of the watchers of each directory. java.nio watches a directory's own entries only;
 * the tree watches each expanded folder by itself, so that is the depth it needs.
 */
private class NioWatcher(private val service: WatchService, private val fs: Filesystem) {
  private val subscribers = ConcurrentHashMap<WatchKey, CopyOnWriteArraySet<Channel<FsEvent>>>()

  init {
    Thread({ loop() }, "fs watcher ${fs.hostId}").apply { isDaemon = true }.start()
  }

  fun watch(path: ProtocolPath): ReceiveChannel<FsEvent> {
    val channel = Channel<FsEvent>(Channel.UNLIMITED)
    val key = try {
      fs.toNioPath(path).register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                                  StandardWatchEventKinds.ENTRY_MODIFY)
    }
    catch (e: IOException) {
      // The watcher's durable loop retries (and lists again) while the folder can't be watched.
      channel.close(e)
      return channel
    }
    subscribers.compute(key) { _, set -> (set ?: CopyOnWriteArraySet()).apply { add(channel) } }
    channel.invokeOnClose {
      subscribers.computeIfPresent(key) { _, set ->
        set.remove(channel)
        if (set.isEmpty()) {
          key.cancel()
          null
        }
        else set
      }
    }
    return channel
  }

  private fun loop() {
    while (true) {
      val key = try { service.take() } catch (e: InterruptedException) { return } catch (e: Exception) { return }
      val dir = key.watchable() as Path
      val events = key.pollEvents().map { event ->
        val kind = when (event.kind()) {
          StandardWatchEventKinds.ENTRY_CREATE -> FsEvent.Kind.Created
          StandardWatchEventKinds.ENTRY_DELETE -> FsEvent.Kind.Deleted
          StandardWatchEventKinds.ENTRY_MODIFY -> FsEvent.Kind.Modified
          else -> FsEvent.Kind.Overflow
        }
        val child = (event.context() as? Path)?.let { dir.resolve(it) } ?: dir
        FsEvent(fs.toProtocolPath(child), kind)
      }
      val channels = subscribers[key].orEmpty()
      for (channel in channels) {
        events.forEach { channel.trySend(it) }
      }
      if (!key.reset()) {
        // The directory is gone: its watchers end.
        subscribers.remove(key)
        channels.forEach { it.close(NoSuchFileException(dir.toString())) }
      }
    }
  }
}
