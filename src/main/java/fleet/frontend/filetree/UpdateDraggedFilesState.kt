/*
 * Drag-start handler that updates the local drag state cell with AssociateDraggedFiles. A Dragging
 * state picks up this item's files and thumbnail from the given data, and any other state becomes
 * Idle.
 */
package fleet.frontend.filetree

import fleet.util.openmap.BoundedOpenMap

import noria.StateCell
import noria.ui.events.HandlerScope
import noria.ui.input.pointer.DragAndDropTransferState

internal class UpdateDraggedFilesState(private val localDragAndDropTransferState: StateCell<DragAndDropTransferState>, private val item: CombinedFolderWorkspaceTreeItem) : (HandlerScope, BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit {
    override fun invoke(thisDragAndDropTransferable: HandlerScope, data: BoundedOpenMap<DragAndDropTransferState, Any>) {
      localDragAndDropTransferState.update(AssociateDraggedFiles(data, item))
    }
  }
