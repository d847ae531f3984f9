/*
 * Marks the tree item under the pointer as the drop target. While Dragging, the captured data map
 * gains the item under DndTargetFolderKey, which PasteDroppedFiles later reads; any other state
 * resets to Idle.
 */
package fleet.frontend.filetree

import fleet.util.openmap.BoundedOpenMap

import noria.ui.input.pointer.DragAndDropTransferState

internal class AssociateDropTargetItem(private val data: BoundedOpenMap<DragAndDropTransferState, Any>, private val item: CombinedFolderWorkspaceTreeItem) : (DragAndDropTransferState) -> DragAndDropTransferState {
    override fun invoke(it: DragAndDropTransferState): DragAndDropTransferState =
      when(it) {
        is DragAndDropTransferState.Dragging -> {
          it.copy(data.assoc(DndTargetFolderKey, item))
        }
        else -> DragAndDropTransferState.Idle
      }
  }
