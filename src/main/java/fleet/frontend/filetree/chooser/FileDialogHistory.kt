package fleet.frontend.filetree.chooser

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.HostId
import fleet.common.topology.Filesystem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Folders visited in one file dialog, with the folder shown now at [index]. A null element stands
 * for the host level (no folder, the file system roots are listed). Immutable: every step returns a
 * new value that is written back to [FileDialogHistory.historyAttr].
 */
data class History<T>(val entries: PersistentList<T> = persistentListOf(), val index: Int = -1) {
  /**
   * Drops the forward part and appends [entry], which becomes current.
   */
  fun add(entry: T): History<T> {
    val kept = entries.subList(0, index + 1).fold(persistentListOf<T>()) { acc, e -> acc.add(e) }
    return History(kept.add(entry), index + 1)
  }

  fun current(): T? = entries.getOrNull(index)

  fun hasPrev(): Boolean = index > 0

  fun hasNext(): Boolean = index < entries.size - 1

  internal fun back(): History<T> = if (hasPrev()) copy(index = index - 1) else this

  internal fun forward(): History<T> = if (hasNext()) copy(index = index + 1) else this
}

/**
 * One step back, then further back while [skip] holds for the entry reached (e.g. folders deleted
 * since they were visited) and there is still an earlier entry.
 */
fun <T> History<T>.backUntil(skip: (T) -> Boolean): History<T> {
  var history = back()
  while (history.hasPrev() && skip(history.entries[history.index])) history = history.back()
  return history
}

/**
 * One step forward, then further forward while [skip] holds for the entry reached and there is a
 * later entry.
 */
fun <T> History<T>.forwardUntil(skip: (T) -> Boolean): History<T> {
  var history = forward()
  while (history.hasNext() && skip(history.entries[history.index])) history = history.forward()
  return history
}

/**
 * Navigation history of a file dialog on one host.
 */
data class FileDialogHistory(override val eid: Int) : Entity {
  internal val history: History<FSDirectory?> by historyAttr
  val hostId: HostId by hostIdAttr

  /**
   * The file system of [hostId]; the dialog is only opened for hosts that have one.
   */
  val fs: Filesystem
    get() = Filesystem.lookup(hostId) ?: error("No file system on host $hostId")

  companion object : EntityType<FileDialogHistory>(FileDialogHistory::class, ::FileDialogHistory) {
    internal val historyAttr = requiredTransient<History<FSDirectory?>>("history")
    val hostIdAttr = requiredTransient<HostId>("hostId")
  }
}
