package fleet.frontend.filetree

import fleet.util.openmap.BoundedOpenMap

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.input.pointer.DragAndDropTransferState

/**
 * Renders the drag thumbnail showing only this item; the transfer data is ignored.
 */
private class ShowDraggedItemsContent(private val item: CombinedFolderWorkspaceTreeItem) : (NoriaContext, BoundedOpenMap<DragAndDropTransferState, Any?>) -> Unit {
    override fun invoke(context: NoriaContext, it: BoundedOpenMap<DragAndDropTransferState, Any?>) {
      run {
        // Scope entry and exit must stay paired around the render.
        context.RTenterScope(198)
        renderDraggedItems(context, listOf(item))
        context.RTexitScope()
      }
    }
  }
