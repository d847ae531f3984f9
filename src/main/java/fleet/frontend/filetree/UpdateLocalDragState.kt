/*
 * Handler that updates the local drag state cell with AssociateDropTargetItem. It records this
 * item as the drop target while Dragging and resets other states to Idle.
 */
package fleet.frontend.filetree

import fleet.util.openmap.BoundedOpenMap

import noria.StateCell
import noria.ui.input.pointer.DragAndDropTransferState

internal class UpdateLocalDragState(private val localDragAndDropTransferState: StateCell<DragAndDropTransferState>, private val item: CombinedFolderWorkspaceTreeItem) : (BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit {
    override fun invoke(data: BoundedOpenMap<DragAndDropTransferState, Any>) {
      localDragAndDropTransferState.update(AssociateDropTargetItem(data, item))
    }
  }
