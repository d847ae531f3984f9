/*
 * Keeps an in-memory tree of file-system entries for each host and root. Entries are created on
 * demand by resolving paths, and are refreshed by listing directories and reconciling the listing
 * against the stored children. Each child is keyed by its parent's eid plus its name, lowercased
 * when the parent is case-insensitive, and that key is how lookups find it. Each directory's mutex
 * orders a listing against the update that follows it. Fetch requests and the single-child marker
 * decide whether resolving a path lists the whole parent or only stats the one file.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.FileType
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.ProtocolPath
import fleet.api.Root
import fleet.api.RpcResult
import fleet.api.SymlinkTarget
import fleet.api.fileAttributesOrNull
import fleet.api.isDirectory
import fleet.api.isDirectoryOrDirectorySymlink
import fleet.api.watch
import fleet.common.backend.ExternalLibraryRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.querySettings
import fleet.common.topology.Filesystem
import fleet.common.topology.each
import fleet.frontend.filetree.WorkspaceTreeSettingsKeys
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.rpc.client.durable
import fleet.util.async.chunked
import fleet.util.logging.KLogger
import fleet.util.logging.logger
import fleet.util.serialization.SerializableRegex

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import java.util.Locale

private val logger: KLogger by lazy { logger {  } }

/**
 * Reuses the FSRoot already stored for this host and root, and creates one only when none matches.
 * Its directory has no parent, so its key stays null and it is reachable only through the FSRoot.
 */
internal fun ChangeScope.ensureFSRoot(hostId: HostId, root: Root, caseSensitivity: Boolean): FSRoot {
  return fsRoots(hostId).firstOrNull { it.root == root } ?: run {
    val directory = FSDirectory(parent = null, name = root.toString(), hidden = false, caseSensitivity = caseSensitivity, symlinkTarget = null)
    new(FSRoot) {
      it[FSRoot.hostIdAttr] = hostId
      it[FSRoot.rootAttr] = root
      it[FSRoot.directoryAttr] = directory
    }
  }
}

fun fsRoots(hostId: HostId): Set<FSRoot> = FSRoot.hostIdAttr.entities(hostId)

val FSEntry.expandable: Boolean
  get() = this is FSDirectory

/**
 * The symlink check comes first, so a symlink to a directory reports Symlink even though it is
 * stored as an FSDirectory.
 */
private fun FSEntry.fileType(): FileType {
  return when {
    symlinkTarget != null -> FileType.Symlink
    this is FSDirectory -> FileType.Directory
    this is FSFile -> FileType.Regular
    else -> {
      logger.warn { "unknown FSEntry type $this" }
      FileType.Other
    }
  }
}

/**
 * Every directory gets its own Mutex, which the fetch paths lock around listing. A root passes a
 * null parent, which leaves its key null.
 */
private fun ChangeScope.FSDirectory(parent: FSDirectory?, name: String, hidden: Boolean, caseSensitivity: Boolean, symlinkTarget: SymlinkTargetEntity?): FSDirectory {
  return new(FSDirectory) {
    it[FSEntry.nameAttr] = name
    it[FSEntry.parentAttr] = parent
    it[FSEntry.keyAttr] = parent?.childKey(name)
    it[FSDirectory.caseSensitivityAttr] = caseSensitivity
    it[FSEntry.hiddenAttr] = hidden
    it[FSDirectory.mutexAttr] = Mutex()
    it[FSEntry.symlinkTargetAttr] = symlinkTarget
  }
}

val FSDirectory.children: Set<FSEntry> get() = FSEntry.parentAttr.entities(this)

/**
 * Key of a child under this directory. For a case-insensitive directory with eid 42, both
 * "ReadMe.md" and "README.MD" map to (42, "readme.md"), so either spelling finds the same entry.
 */
internal fun FSDirectory.childKey(name: String): Pair<Int, String> =
  eid to name.let { if (caseSensitivity) it else it.lowercase(Locale.ROOT) }

fun FSDirectory.childByName(name: String) = FSEntry.keyAttr.entity(childKey(name))

/**
 * Yields null as soon as a component is missing or an intermediate entry is not a directory.
 */
fun FSEntry.childByRelativePath(vararg pathComponents: String) =
  pathComponents.fold(this as FSEntry?) { entry, child ->
    (entry as? FSDirectory)?.childByName(child)
  }

/**
 * Only walks entries that already exist and never creates any. It returns null if the root or any
 * component has not been reified yet.
 */
fun entryByFileAddress(addr: FileAddress): FSEntry? {
  val fsRoot = fsRoots(addr.hostId).firstOrNull { it.root == addr.path.root } ?: return null
  val directory = fsRoot.directory ?: return null
  return addr.path.components.fold(directory as FSEntry?) { entry, name ->
    (entry as? FSDirectory)?.childByName(name)
  }
}

/**
 * Collects names from the leaf upward and then reverses them. For root/a/b/c the loop gathers [c,
 * b, a], which becomes [a, b, c]. The topmost entry must be the directory of an FSRoot, or this
 * throws.
 */
fun FSEntry.fileAddress(): FileAddress {
  var e: FSEntry = this
  val names = mutableListOf<String>()
  while (e.parent != null) {
    names.add(e.name)
    e = e.parent!!
  }
  val root = (e as? FSDirectory)?.let { FSRoot.directoryAttr.entity(it) } ?: error("Entry not linked to root")
  return FileAddress(root.hostId, ProtocolPath(root.root, names.reversed()))
}

/**
 * A path without a parent is a root, so only the root directory is ensured. Otherwise the parent
 * chain is created first, and the child is then resolved under the parent's mutex.
 */
suspend fun reifyFsEntry(fs: Filesystem, path: ProtocolPath, fetchParent: Boolean): FSEntry? {
  val hostId = fs.hostId
  val directoryPath = path.parent() ?: run {
    logger.trace { "ensure FsRoot ${path.root} on ${fs.hostId}" }
    return change {
      ensureFSRoot(fs.hostId, path.root, fs.caseSensitivity).directory
    }
  }

  logger.trace { "reifyDirectoryPath $directoryPath on ${fs.hostId}" }
  val directory = change {
    reifyDirectoryPath(fs, directoryPath).also { dir ->
      if (fetchParent) {
        scheduleFetching(dir, FetchRequest.FETCH_SINGLE_LEVEL)
      }
    }
  }

  return withEntities(directory) {
    logger.trace { "lock for fetching: ${directory.fileAddress()}" }
    directory.mutex.withLock {
      // Lists and reconciles the whole parent when a fetch is requested or implied. The result is
      // null on a failed listing, or when the child is absent or excluded.
      if (fetchParent || shouldFetch(directory)) {
        val fetchResult = listDirectory(fs, directory, directoryPath)
        change {
          when (fetchResult) {
            is RpcResult.Success -> {
              reconcileChildren(fs, directory, directoryPath, fileTreeSettings(FileAddress(hostId, directoryPath)), fetchResult.value)
              directory.childByName(path.name)
            }
            is RpcResult.Failure -> null
          }
        }
      }
      else {
        // Otherwise it only stats this one path and inserts or updates that single child, leaving
        // its siblings as they are.
        getFileInfoOrNull(fs, path)?.let { pathInfo ->
          change { createOrUpdateChild(fs, pathInfo, directory) }
        }
      }
    }
  }
}

/**
 * Missing directories along the path are created with the parent's hidden flag and case
 * sensitivity and no symlink target.
 */
private fun ChangeScope.reifyDirectoryPath(fs: Filesystem, dirPath: ProtocolPath): FSDirectory {
  val root = ensureFSRoot(fs.hostId, dirPath.root, fs.caseSensitivity)
  return dirPath.components.fold(root.directory) { parentDir, name ->
    parentDir.childByName(name) as FSDirectory? ?: FSDirectory(parentDir, name, parentDir.hidden, parentDir.caseSensitivity, null)
  }
}

/**
 * The existence check keeps a directory deleted between calls from being written to.
 */
suspend fun scheduleFetching(entry: FSDirectory, fetchRequest: FetchRequest) {
  change {
    if (entry.exists()) {
      scheduleFetching(entry, fetchRequest)
    }
  }
}

fun ChangeScope.scheduleFetching(entry: FSDirectory, fetchRequest: FetchRequest) {
  // Merges with any pending request through FetchRequest.maxOf rather than overwriting it.
  entry[FSDirectory.fetchRequestAttr] = FetchRequest.maxOf(entry.fetchRequest, fetchRequest)
}

/**
 * The child is found by key, so a case-only rename in a case-insensitive directory reaches the
 * same-type branch and just updates the name.
 */
internal fun ChangeScope.createOrUpdateChild(fs: Filesystem, childInfo: FileInfo, parentDir: FSDirectory): FSEntry {
  val child = parentDir.childByName(childInfo.name)

  val entry = if (child == null) {
    createChildFsEntry(fs, childInfo, parentDir)
  } else {
    if (childInfo.fileType != child.fileType()) {
      logger.debug { "file type has changed from ${child.fileType()} to ${childInfo.fileType}" }
      // For example, a directory replaced by a symlink to a directory: its children are detached
      // first, then re-parented under the new entry with keys recomputed from the new eid. They
      // are deleted instead when the replacement is not a directory.
      if (child is FSDirectory) {
        val childrenOfChild = FSEntry.parentAttr.entities(child)
        for (childOfChild in childrenOfChild) {
          childOfChild[FSEntry.parentAttr] = null
        }
        child.delete()
        val newChild = createChildFsEntry(fs, childInfo, parentDir)
        when (newChild) {
          is FSDirectory -> {
            for (childOfChild in childrenOfChild) {
              childOfChild[FSEntry.parentAttr] = newChild
              childOfChild[FSEntry.keyAttr] = newChild.childKey(childOfChild.name)
            }
          }
          else -> {
            for (childOfChild in childrenOfChild) {
              childOfChild.delete()
            }
          }
        }
        newChild
      }
      else {
        child.delete()
        createChildFsEntry(fs, childInfo, parentDir)
      }
    } else {
      if (childInfo.name == child.name) { child } else {
        child[FSEntry.nameAttr] = childInfo.name
        child
      }
    }
  }
  return entry
}

/**
 * There are four shapes. A real directory, and a symlink whose target is a directory, both become
 * an FSDirectory, the latter carrying a target entity. Any other symlink becomes an FSFile whose
 * target is null when the link is broken. A plain file becomes an FSFile. Missing attributes
 * default to not hidden and case-sensitive.
 */
private fun ChangeScope.createChildFsEntry(fs: Filesystem, childInfo: FileInfo, parentDir: FSDirectory) : FSEntry {
  val symlinkTarget = childInfo.symlinkTarget
  val entry = if (childInfo.isDirectory) {
    FSDirectory(parentDir, childInfo.name, hidden = childInfo.attributes?.isHidden ?: false, caseSensitivity = childInfo.attributes?.caseSensitivity ?: true, symlinkTarget = null)
  } else if (symlinkTarget is SymlinkTarget.Target && symlinkTarget.attributes.isDirectory) {
    FSDirectory(
      parentDir,
      childInfo.name,
      hidden = childInfo.attributes?.isHidden ?: false,
      caseSensitivity = childInfo.attributes?.caseSensitivity ?: true,
      symlinkTarget = new(SymlinkTargetEntity) {
        it[SymlinkTargetEntity.targetAttr] =
          getSymlinkTargetEntry(fs, symlinkTarget.path, symlinkTarget.attributes)
      }
    )
  } else if (symlinkTarget != null) {
    new(FSFile) {
      it[FSEntry.nameAttr] = childInfo.name
      it[FSEntry.parentAttr] = parentDir
      it[FSEntry.keyAttr] = parentDir.childKey(childInfo.name)
      it[FSEntry.hiddenAttr] = childInfo.attributes?.isHidden ?: false
      it[FSEntry.symlinkTargetAttr] = new(SymlinkTargetEntity) {
        val targetEntity = when (symlinkTarget) {
          is SymlinkTarget.Target -> getSymlinkTargetEntry(fs, symlinkTarget.path, symlinkTarget.attributes)
          is SymlinkTarget.Broken -> null
        }
        it[SymlinkTargetEntity.targetAttr] = targetEntity
      }
    }
  } else {
    new(FSFile) {
      it[FSEntry.nameAttr] = childInfo.name
      it[FSEntry.parentAttr] = parentDir
      it[FSEntry.keyAttr] = parentDir.childKey(childInfo.name)
      it[FSEntry.hiddenAttr] = childInfo.attributes?.isHidden ?: false
    }
  }
  return entry
}

/**
 * A target at a root resolves to the root directory. Otherwise its parent chain is reified and the
 * target is stored from its own attributes with no symlink target, so resolving one link does not
 * resolve further links.
 */
private fun ChangeScope.getSymlinkTargetEntry(
  fs: Filesystem,
  target: ProtocolPath,
  attributes: FileAttributes,
) = when (val targetParentPath = target.parent()) {
  null -> ensureFSRoot(fs.hostId, target.root, fs.caseSensitivity).directory
  else -> {
    val targetParentDir = reifyDirectoryPath(fs, targetParentPath)
    val fileInfo = FileInfo(target.name, attributes.fileType, null, attributes)
    createOrUpdateChild(fs, fileInfo, targetParentDir)
  }
}

/**
 * Without its own request, a directory is fetched only if it lies under an ancestor that asked for
 * FETCH_WHILE_SINGLE_CHILD and every directory in between has a single child. For a chain
 * a(FETCH_WHILE_SINGLE_CHILD) → b(singleChild set) → c, c is fetched. If b had no single child, c
 * would not be.
 */
fun shouldFetch(fsDirectory: FSDirectory): Boolean {
  val fetchRequest = fsDirectory.fetchRequest
  return when (fetchRequest) {
    null -> {
      var directory: FSDirectory? = fsDirectory.parent
      while (directory != null) {
        if (directory.fetchRequest == FetchRequest.FETCH_WHILE_SINGLE_CHILD) {
          return true
        }
        else if (directory.singleChild == null) {
          return false
        }
        else {
          directory = directory.parent
        }
      }
      false
    }
    FetchRequest.FETCH_SINGLE_LEVEL -> true
    FetchRequest.FETCH_WHILE_SINGLE_CHILD -> true
  }
}

/**
 * Exclude patterns become one alternation matched ignoring case: ["node_modules", ".*\\.tmp"]
 * gives "(node_modules)|(.*\\.tmp)". Wrapping each pattern in a group keeps an inner "|" from
 * merging with its neighbours.
 */
internal fun fileTreeSettings(fileAddress: FileAddress): FilesTreeSettings {
  val excludes = SerializableRegex(querySettings(WorkspaceTreeSettingsKeys.exclude, fileAddress).joinToString("|",
                                                                                                              transform = { "($it)" }),
                                   RegexOption.IGNORE_CASE)
  return FilesTreeSettings(
    queryFrontendSettings(WorkspaceTreeSettingsKeys.compactDirectories),
    excludes)
}

/**
 * Registers four named workers. Each one takes a kind of entity, filters or maps it, and passes
 * the result to its handler.
 */
fun ContributionScope.frontendFsWorkers() {
  worker("fs workspace root for shared workspace root") {
    SharedWorkspaceRootEntity
      .each()
      .map(::toSharedWorkspaceRootFs)
      .mapNotNull(::sharedWorkspaceRootFsOrNull)
      .launchOnEach(::fsWorkspaceRootHandler)
  }

  worker("watch fs dirs") {
    FSDirectory.each()
      .filter(::isWatchedDirectory)
      .mapNotNull(::toWatchedDirectory)
      .launchOnEach(::watchFsDirsHandler)
  }

  worker("fs roots for fs service") {
    Filesystem.each()
      .launchOnEach(::fsRootsHandler)
  }

  worker("watch external libraries") {
    ExternalLibraryRootEntity.each()
      .mapNotNull(::externalLibraryRootOrNull)
      .launchOnEach(::externalLibrariesHandler)
  }
}

/**
 * Excluded names are dropped before comparing, so stored entries for them are deleted as if they
 * had vanished. The regex is matched against the whole "dir/name" string.
 */
internal fun ChangeScope.reconcileChildren(
  fs: Filesystem,
  directory: FSDirectory,
  dirPath: ProtocolPath,
  settings: FilesTreeSettings,
  children: Map<Pair<Int, String>, FileInfo>,
) {
  val dirPathString = dirPath.joinToString('/')
  val newChildren = children.filter { (_, fileInfo) -> !(settings.excludes.regex.matches("$dirPathString/${fileInfo.name}")) }
  directory.children.forEach { fsEntry ->
    val key = fsEntry.key
    if (!newChildren.containsKey(key)) {
      logger.trace {
        "child removed on FS: ${directory.fileAddress()}"
      }
      fsEntry.delete()
      return@forEach
    }

    val info = newChildren[key]
    // An entry whose kind changed between directory and non-directory is deleted here.
    // createOrUpdateChild then builds it fresh instead of moving its children.
    if (info == null || info.isDirectoryOrDirectorySymlink() != (fsEntry is FSDirectory)) {
      logger.trace {
        "child is going to be replaced by symlink: ${directory.fileAddress()}"
      }

      fsEntry.delete()
    }
  }
  val newFsEntries = newChildren.map { (_, fileInfo) ->
    createOrUpdateChild(fs, fileInfo, directory)
  }
  // singleChild is set only when compacting is on and exactly one entry remains. shouldFetch
  // relies on it to continue through a chain.
  directory[FSDirectory.singleChildAttr] = if (settings.compactChildren) {
    newFsEntries.singleOrNull()
  } else {
    null
  }
}

/**
 * Lists once before subscribing and again after the watch starts, so changes made in between are
 * not lost. Only the post-watch listing can queue the initial reconcile, and only if it succeeded
 * and the directory still exists.
 */
internal suspend fun watchDirectoryAndFetchUpdates(fs: Filesystem, directory: FSDirectory, dirPath: ProtocolPath) {
  durable {
    logger.trace { "watch directory ${FileAddress(fs.hostId, dirPath)}" }
    fetchDirectory(fs, directory, dirPath)
    fs.watch.watch(dirPath, Int.MAX_VALUE).consume {
      var fetchResult = fetchDirectory(fs, directory, dirPath)
      // triggers an initial reload once the first listing succeeded
      val reloadEvents = channelFlow<Unit> {
        if (fetchResult is RpcResult.Success && directory.exists()) {
          send(Unit)
        }
      }
      // Watch events are grouped and reduced to Unit, so each emitted group causes one listing and
      // one reconcile rather than one per event.
      val watchEvents = consumeAsFlow().chunked().map { }
      merge(watchEvents, reloadEvents).collect {
        val children = fetchDirectory(fs, directory, dirPath)
        if (children is RpcResult.Success) {
          val settings = fileTreeSettings(FileAddress(fs.hostId, dirPath))
          change { reconcileChildren(fs, directory, dirPath, settings, children.value) }
        }
      }
    }
  }
}

/**
 * The listing and the stored fetchResult are updated under the directory's mutex, so they cannot
 * interleave with a listing in reifyFsEntry. A failure is stored as well.
 */
internal suspend fun fetchDirectory(fs: FsApi, directory: FSDirectory, dirPath: ProtocolPath): RpcResult<PersistentMap<Pair<Int, String>, FileInfo>, IOError> {
  return directory.mutex.withLock {
    val children = listDirectory(fs, directory, dirPath)
    change {
      directory[FSDirectory.fetchResultAttr] = children
    }
    children
  }
}

/**
 * Keys follow childKey, so in a case-insensitive directory "A.txt" and "a.txt" collide and
 * associateBy keeps only the later one.
 */
private suspend fun listDirectory(fs: FsApi, directory: FSDirectory, dirPath: ProtocolPath): RpcResult<PersistentMap<Pair<Int, String>, FileInfo>, IOError> {
  return when (val listDirectory = fs.listDirectory(dirPath, withAttributes = true)) {
    is RpcResult.Failure -> RpcResult.failure(listDirectory.error)
    is RpcResult.Success -> RpcResult.success(listDirectory.value.associateBy { fileInfo -> directory.childKey(fileInfo.name) }.toPersistentMap())
  }
}

/**
 * Returns null when the path has no attributes. For a symlink, the canonical path is looked up
 * with links followed: missing attributes mark it Broken, and a failed canonicalize leaves no
 * target at all.
 */
internal suspend fun getFileInfoOrNull(fs: FsApi, path: ProtocolPath): FileInfo? {
  val attributeOrNull = fs.fileAttributesOrNull(path) ?: return null
  val symlinkTargetPath = if (attributeOrNull.isSymlink) fs.canonicalize(path).getOrNull() else null
  val target = symlinkTargetPath?.let { targetPath ->
    when (val targetFileAttributes = fs.fileAttributesOrNull(targetPath, followLink = true)) {
      // broken symlink
      null -> SymlinkTarget.Broken
      else -> SymlinkTarget.Target(targetPath, targetFileAttributes)
    }
  }
  return FileInfo(path.name, attributeOrNull.fileType, target, attributeOrNull)
}
