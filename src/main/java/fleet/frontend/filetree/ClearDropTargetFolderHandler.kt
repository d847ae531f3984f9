/*
 * Drag callback that clears the shared drop-target folder state to null and ignores the transfer
 * data it receives.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.MutableState
import fleet.util.openmap.BoundedOpenMap
import noria.ui.input.pointer.DragAndDropTransferState

internal class ClearDropTargetFolderHandler(
  private val dropTargetFolderState: MutableState<FileWorkspaceTreeItem?>) : Function1<BoundedOpenMap<DragAndDropTransferState, Any>, Unit> {
  override fun invoke(transferData: BoundedOpenMap<DragAndDropTransferState, Any>) {
    dropTargetFolderState.value = null
  }
}
