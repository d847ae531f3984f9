/*
 * Transforms the drag state when a tree item starts being dragged. A Dragging state gets a new
 * data map built from the captured map, and every other state collapses to Idle.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import noria.NoriaContext

import fleet.frontend.ui.layout.window.DndFileAddressesKey
import fleet.util.openmap.BoundedOpenMap

import noria.impl.RTclosure
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.ThumbnailKey

internal class AssociateDraggedFiles(private val data: BoundedOpenMap<DragAndDropTransferState, Any>, private val item: CombinedFolderWorkspaceTreeItem) : (DragAndDropTransferState) -> DragAndDropTransferState {
    override fun invoke(dnDRoot: DragAndDropTransferState): DragAndDropTransferState =
      when(dnDRoot) {
        is DragAndDropTransferState.Dragging -> {
          // The map is built from the captured data, not from dnDRoot's own map. The address list
          // is empty when the item has no file address, and the thumbnail renders only this item
          // at zero offset.
          dnDRoot.copy(data = data.assoc(DndDraggedFilesKey, listOf(item)).assoc(DndFileAddressesKey, listOfNotNull(item.fileAddress())).assoc(ThumbnailKey, RTclosure<@Composable (NoriaContext, BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit>(item) { c, d -> ShowDraggedItemsContent(item)(c, d) }), thumbnailOffset = DpOffset.Zero)
        }
        else -> DragAndDropTransferState.Idle
      }
  }
