package fleet.frontend.filetree

import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.ui.input.pointer.DragAndDropTransferState

/**
 * Draws the drag preview from the items fixed at construction; the transfer data is ignored.
 */
private class DraggedItemsRenderer(private val draggedFileItems: List<FileWorkspaceTreeItem>) :
  Function2<NoriaContext, BoundedOpenMap<DragAndDropTransferState, Any>, Unit> {
  override fun invoke(noriaContext: NoriaContext, transferData: BoundedOpenMap<DragAndDropTransferState, Any>) {
    renderDraggedItems(noriaContext, draggedFileItems)
  }
}
