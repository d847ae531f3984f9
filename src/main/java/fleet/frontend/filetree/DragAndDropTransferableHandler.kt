/*
 * When a tree item becomes a drag-and-drop transferable, this replaces the drag state held in the
 * shared StateCell with the result of DraggedFilesTransferUpdate, built from the handler scope,
 * the item and the transfer data it is given.
 */
package fleet.frontend.filetree

import fleet.util.openmap.BoundedOpenMap
import noria.StateCell
import noria.ui.events.HandlerScope
import noria.ui.input.pointer.DragAndDropTransferState

internal class DragAndDropTransferableHandler(
  private val localDragAndDropTransferState: StateCell<DragAndDropTransferState>,
  private val workspaceItem: WorkspaceTreeItem,
) : (HandlerScope, BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit {
  override fun invoke(
    handlerScope: HandlerScope,
    data: BoundedOpenMap<DragAndDropTransferState, Any>,
  ) {

    localDragAndDropTransferState.update(DraggedFilesTransferUpdate(handlerScope, workspaceItem, data))
  }
}
