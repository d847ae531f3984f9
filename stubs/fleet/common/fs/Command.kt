// Stand-in for the host IDE's file model: undoable file commands over the registered file systems.
package fleet.common.fs

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.errorOrNull
import fleet.api.exists
import fleet.api.workspace.document.UndoApi
import fleet.common.document.UndoEntry
import fleet.common.document.UndoHistories
import fleet.common.topology.Filesystem

/** The receiver of a `command {}` body: its file operations are recorded as one undo group. */
class FsUndoableModelContext internal constructor() {
  internal val entries = mutableListOf<UndoEntry>()

  /** The file model of the host of [address]; null when that host has no registered file system. */
  fun fsModel(address: FileAddress): FsModel? = Filesystem.lookup(address.hostId)?.let { FsModel(it, this) }
}

/**
 * File operations on one file system that record how to undo them. Each answers null on success
 * or the error. A deletion cannot be undone (this host keeps no file history), so it is not recorded.
 */
class FsModel internal constructor(private val fs: Filesystem, private val context: FsUndoableModelContext) {

  suspend fun moveFile(from: ProtocolPath, to: ProtocolPath, mode: OpenMode): IOError? =
    record(fs.move(from, to), undo = { fs.move(to, from) }, redo = { fs.move(from, to) })

  suspend fun copyFromOther(source: Filesystem, from: ProtocolPath, to: ProtocolPath, mode: OpenMode): IOError? =
    record(fs.copy(from, to, source), undo = { fs.deleteRecursively(to) }, redo = { fs.copy(from, to, source) })

  suspend fun deleteDirectoryRecursively(path: ProtocolPath): IOError? = errorOrNull(fs.deleteRecursively(path))

  /** Creates [path] and missing parents; undo removes the folders it created, if still empty. */
  suspend fun createDirectoryAll(path: ProtocolPath): IOError? {
    // The folders this call creates, deepest first.
    val created = mutableListOf<ProtocolPath>()
    var p: ProtocolPath? = path
    while (p != null && !fs.exists(p)) {
      created.add(p)
      p = p.parent()
    }
    return record(fs.createDirectoryAll(path),
                  undo = { created.map { fs.delete(it) }.firstOrNull { it.isFailure } ?: RpcResult.success(Unit) },
                  redo = { fs.createDirectoryAll(path) })
  }

  /** Creates an empty file; undo deletes it. */
  suspend fun createFile(path: ProtocolPath): IOError? =
    record(fs.createFile(path), undo = { fs.delete(path) }, redo = { fs.createFile(path) })

  private fun record(result: RpcResult<Unit, IOError>,
                     undo: suspend () -> RpcResult<Unit, IOError>,
                     redo: suspend () -> RpcResult<Unit, IOError>): IOError? {
    val error = errorOrNull(result)
    if (error == null) context.entries.add(UndoEntry(undo = { errorOrNull(undo()) }, redo = { errorOrNull(redo()) }))
    return error
  }
}

/**
 * Runs [body] as one undoable group named [title] in the undo history of [user]. [api] is the
 * backend's undo service when there is one; this host keeps the history itself.
 */
suspend fun <T> command(api: UndoApi?, user: Any?, title: String, body: suspend FsUndoableModelContext.() -> T): T {
  val context = FsUndoableModelContext()
  try {
    return context.body()
  }
  finally {
    UndoHistories.record(user, title, context.entries.toList())
  }
}

@JvmName("commandWithApi")
suspend fun <T> UndoApi?.command(user: Any?, title: String, body: suspend FsUndoableModelContext.() -> T): T =
  command(this, user, title, body)

/** A file service that keeps earlier contents of files. */
interface FsHistoryService {
  fun isTooLargeToStoreContents(path: ProtocolPath): Boolean
}

/** This host keeps no file history, so deletions cannot be undone. */
suspend fun fsServiceWithHistory(fileAddress: FileAddress): FsHistoryService? = null
