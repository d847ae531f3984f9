/*
 * Steps the user's undo log once for the file-view origin, executing the next entry on redo and
 * reverting it on undo, inside a launched coroutine.
 */
package fleet.frontend.filetree

import fleet.common.undo.FileViewOrigin
import fleet.common.undo.getUserUndoLog
import kotlinx.coroutines.launch
import noria.model.PerformScope

internal class NewUndoCallback(private val isRedo: Boolean) : (PerformScope) -> Unit {
  override fun invoke(performScope: PerformScope) {
    // If getUserUndoLog returns null, the ?. calls skip the step.
    performScope.coroutineScope.launch {
      (if (isRedo) getUserUndoLog()?.executeNext(FileViewOrigin) else getUserUndoLog()?.revertNext(FileViewOrigin))
    }
  }
}
