// Stand-in for the host IDE's undo library: an undo log seen as undo and redo stacks.
package andel.undo

/** One undoable group on a stack; [index] names it in the undo model. */
data class UndoStackEntry(val index: Int)

interface UndoLog {
  /** Groups that Undo reverts, the next one first. */
  val undoStack: List<UndoStackEntry>
  /** Groups that Redo reapplies, the next one first. */
  val redoStack: List<UndoStackEntry>
}

fun UndoLog.asUndoStack(isRedo: Boolean): List<UndoStackEntry> = if (isRedo) redoStack else undoStack

@JvmName("asUndoStackOf")
fun asUndoStack(log: UndoLog, isRedo: Boolean): List<UndoStackEntry> = log.asUndoStack(isRedo)
