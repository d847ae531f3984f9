// Stand-in for the host IDE's undo model: per-user undo / redo history of file-tree operations.
package fleet.common.document

import andel.undo.UndoLog
import andel.undo.UndoStackEntry
import androidx.compose.runtime.mutableStateListOf
import fleet.api.IOError

/** One recorded step: how to revert it and how to apply it again. */
class UndoEntry(val undo: suspend () -> IOError?, val redo: suspend () -> IOError?)

internal class UndoGroup(val index: Int, val description: String, val entries: List<UndoEntry>)

/** The history of one user; kept in snapshot state so menus showing "Undo <what>" update. */
internal class UndoHistory {
  val undo = mutableStateListOf<UndoGroup>()
  val redo = mutableStateListOf<UndoGroup>()
}

internal object UndoHistories {
  private val byUser = HashMap<Any?, UndoHistory>()
  private var nextIndex = 1
  /** The user whose command ran last: the one a user-less undo log request means. */
  var lastUser: Any? = null
    private set

  @Synchronized
  fun of(user: Any?): UndoHistory = byUser.getOrPut(user) { UndoHistory() }

  /** Records a finished command; a new command makes the redo stack obsolete. */
  @Synchronized
  fun record(user: Any?, description: String, entries: List<UndoEntry>) {
    lastUser = user
    if (entries.isEmpty()) return
    val history = of(user)
    history.undo.add(0, UndoGroup(nextIndex++, description, entries))
    history.redo.clear()
  }
}

/** The file-tree operations of [user] as an undo log. */
class FileTreeUndoLog(val user: Any?) : UndoLog {
  override val undoStack: List<UndoStackEntry> get() = UndoHistories.of(user).undo.map { UndoStackEntry(it.index) }
  override val redoStack: List<UndoStackEntry> get() = UndoHistories.of(user).redo.map { UndoStackEntry(it.index) }
}

class FileTreeUndoGroupView(val index: Int, val description: String)

/** All undoable groups of [user]. */
class GlobalUndoModel(val user: Any?) {
  /**
   * Reverts (or with [isRedo] reapplies) the groups named by [indices], which must be at the top of
   * their stack. Steps run last-first on undo. The group moves to the other stack; if a step
   * fails, the group is dropped and the error returned.
   */
  suspend fun complete(indices: List<Int>, isRedo: Boolean): IOError? {
    val history = UndoHistories.of(user)
    for (index in indices) {
      val from = if (isRedo) history.redo else history.undo
      val to = if (isRedo) history.undo else history.redo
      val group = synchronized(UndoHistories) { from.firstOrNull { it.index == index }?.also { from.remove(it) } } ?: continue
      val steps = if (isRedo) group.entries else group.entries.asReversed()
      for (step in steps) {
        val error = if (isRedo) step.redo() else step.undo()
        if (error != null) return error
      }
      synchronized(UndoHistories) { to.add(0, group) }
    }
    return null
  }
}

fun getGlobalUndoModel(user: Any?): GlobalUndoModel = GlobalUndoModel(user)

fun GlobalUndoModel.resolve(index: Int): FileTreeUndoGroupView? {
  val history = UndoHistories.of(user)
  return (history.undo + history.redo).firstOrNull { it.index == index }?.let { FileTreeUndoGroupView(it.index, it.description) }
}
