/*
 * Builds the file-tree undo or redo entry. It reads the top group from the current user's
 * file-tree undo stack and labels the presenter with that group's description. It then attaches a
 * callback that performs the undo or redo in a coroutine.
 */
package fleet.frontend.filetree

import andel.undo.asUndoStack
import fleet.common.document.FileTreeUndoGroupView
import fleet.common.document.FileTreeUndoLog
import fleet.common.document.getGlobalUndoModel
import fleet.common.document.resolve
import fleet.frontend.user.currentUserOrNull
import kotlinx.coroutines.launch
import noria.model.PresenterScope

internal class FileTreeUndoCallback(private val name: String, private val isRedo: Boolean) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope) {
    // With no current user, or an empty stack, neither the name nor the callback is set on the
    // presenter.
    currentUserOrNull()
      ?.let { currentUser ->
        asUndoStack(FileTreeUndoLog(currentUser), isRedo).firstOrNull()?.index?.let { groupToRedo ->
          val group = getGlobalUndoModel(currentUser).resolve(groupToRedo) as FileTreeUndoGroupView
          // For example, name "Undo" and description "Delete a.txt" give "Undo Delete a.txt".
          presenterScope.name = "$name ${group.description}"
          presenterScope.callback {
            coroutineScope.launch {
              performUndoInFileTree(isRedo)
            }
          }
        }
      }
  }
}
