package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.FileInfo
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.common.backend.ExternalLibraryRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.kernel.change
import fleet.util.serialization.SerializableRegex
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Per-folder settings of the tree: whether single-child folder chains are compacted, and which
 * paths ("dir/child", whole match) are left out of listings.
 */
internal data class FilesTreeSettings(val compactChildren: Boolean, val excludes: SerializableRegex)

/** What makes a watched directory list itself again. */
internal sealed interface FetchTriggerEvent {
  /** The directory's fetch result changed in the database (someone listed it). */
  data object Reload : FetchTriggerEvent

  /** A batch of file system events; the keys of the children they touch, when known. */
  data class Watch(val keys: List<Pair<Int, String>?>) : FetchTriggerEvent
}

/** The last listing stored for [directory]; null when it has none or is gone. */
internal fun reloadQuery(directory: FSDirectory): () -> RpcResult<PersistentMap<Pair<Int, String>, FileInfo>, IOError>? =
  { directory.fetchResult }

/**
 * Sends [FetchTriggerEvent.Reload] to [events] whenever the stored listing differs from the one
 * the caller holds in [fetchResult], and makes the holder follow it.
 */
internal fun reloadCollector(
  fetchResult: Ref.ObjectRef<RpcResult<PersistentMap<Pair<Int, String>, FileInfo>, IOError>?>,
  events: SendChannel<FetchTriggerEvent.Reload>,
): suspend (RpcResult<PersistentMap<Pair<Int, String>, FileInfo>, IOError>?) -> Unit = { stored ->
  if (stored != null && stored != fetchResult.element) {
    fetchResult.element = stored
    events.send(FetchTriggerEvent.Reload)
  }
}

/** A workspace root folder and the file system it lives on (null while that is not registered). */
internal data class SharedWorkspaceRootFs(val dirAddress: FileAddress, val fs: Filesystem?)

internal fun toSharedWorkspaceRootFs(root: SharedWorkspaceRootEntity): SharedWorkspaceRootFs =
  SharedWorkspaceRootFs(root.dirAddress, Filesystem.lookup(root.dirAddress.hostId))

internal fun sharedWorkspaceRootFsOrNull(rootFs: SharedWorkspaceRootFs): Pair<FileAddress, Filesystem>? =
  rootFs.fs?.let { rootFs.dirAddress to it }

/**
 * Keeps the entry of a workspace root folder in the database while the root exists: reifies it
 * with its parent chain and lists it; when the folder disappears (its entry is deleted by a
 * listing), waits for it to appear again.
 */
internal suspend fun fsWorkspaceRootHandler(root: Pair<FileAddress, Filesystem>) {
  val (dirAddress, fs) = root
  while (true) {
    val entry = reifyFsEntry(fs, dirAddress.path, fetchParent = false)
    if (entry == null) {
      // Not there (yet): look again later.
      delay(1000)
      continue
    }
    if (entry is FSDirectory) scheduleFetching(entry, FetchRequest.FETCH_SINGLE_LEVEL)
    // The root's parent is not watched, so the folder's disappearance is noticed by looking.
    while (entry.exists()) {
      delay(1000)
      if (getFileInfoOrNull(fs, dirAddress.path) == null) {
        change { if (entry.exists()) entry.delete() }
      }
    }
  }
}

/** Directories someone asked to list (directly, or through a chain of single children). */
internal fun isWatchedDirectory(directory: FSDirectory): Boolean = shouldFetch(directory)

internal data class WatchedDirectory(val fs: Filesystem, val directory: FSDirectory, val path: ProtocolPath)

internal fun toWatchedDirectory(directory: FSDirectory): WatchedDirectory? {
  val address = runCatching { directory.fileAddress() }.getOrNull() ?: return null
  val fs = Filesystem.lookup(address.hostId) ?: return null
  return WatchedDirectory(fs, directory, address.path)
}

/** Lists the directory and keeps its children in sync with the file system while it is watched. */
internal suspend fun watchFsDirsHandler(watched: WatchedDirectory) {
  watchDirectoryAndFetchUpdates(watched.fs, watched.directory, watched.path)
}

/** Every root of a registered file system gets its FSRoot (the file dialog lists them). */
internal suspend fun fsRootsHandler(fs: Filesystem) {
  change {
    for (root in fs.roots) ensureFSRoot(fs.hostId, root, fs.caseSensitivity)
  }
}

internal fun externalLibraryRootOrNull(libraryRoot: ExternalLibraryRootEntity): Pair<ExternalLibraryRootEntity, Filesystem>? =
  Filesystem.lookup(libraryRoot.fileAddress.hostId)?.let { libraryRoot to it }

/** Links a library root to the entry of its folder, so the tree can show it under External Libraries. */
internal suspend fun externalLibrariesHandler(libraryRoot: Pair<ExternalLibraryRootEntity, Filesystem>) {
  val (sharedRoot, fs) = libraryRoot
  val entry = reifyFsEntry(fs, sharedRoot.fileAddress.path, fetchParent = false) ?: return
  change {
    if (sharedRoot.exists() && entry.exists()) {
      val link = com.jetbrains.rhizomedb.entity(FSExternalLibraryRoot.sharedLibraryRootAttr, sharedRoot)
      if (link == null) {
        new(FSExternalLibraryRoot) {
          it[FSExternalLibraryRoot.sharedLibraryRootAttr] = sharedRoot
          it[FSExternalLibraryRoot.fsEntryAttr] = entry
        }
      }
      else if (link.fsEntry != entry) {
        link[FSExternalLibraryRoot.fsEntryAttr] = entry
      }
    }
  }
}
