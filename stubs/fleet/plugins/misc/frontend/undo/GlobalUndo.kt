// Stand-in for the host IDE's global undo plug-in: completing undo / redo of recorded groups.
package fleet.plugins.misc.frontend.undo

import fleet.common.document.getGlobalUndoModel

/** Reverts (or with [isRedo] reapplies) the undo [groups] of [user]; a failure is printed. */
suspend fun completeGlobalUndo(user: Any?, groups: List<Int>, origin: Any?, description: String, isRedo: Boolean) {
  val error = getGlobalUndoModel(user).complete(groups, isRedo)
  val what = if (isRedo) "Redo" else "Undo"
  if (error != null) println("[notification] $what '$description' failed: ${error.message}")
  else println("[undo] $what '$description'")
}
