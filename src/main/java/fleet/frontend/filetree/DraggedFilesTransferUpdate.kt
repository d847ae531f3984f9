/*
 * Computes the next drag-and-drop state when a tree item is dragged. A Dragging state gets the
 * dragged files, their addresses and a thumbnail renderer added to its data, and its offset is
 * reset; any other state becomes Idle.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import fleet.frontend.ui.layout.window.DndFileAddressesKey
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.impl.RTclosure
import noria.ui.events.HandlerScope
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.ThumbnailKey

internal class DraggedFilesTransferUpdate(
  private val handlerScope: HandlerScope,
  private val workspaceItem: WorkspaceTreeItem,
  private val data: BoundedOpenMap<DragAndDropTransferState, Any>,
) : (DragAndDropTransferState) -> DragAndDropTransferState {
  override fun invoke(dnDRoot: DragAndDropTransferState): DragAndDropTransferState {
    // This throws if the action context has no selected tree items, so it must run inside the file
    // tree's action context.
    val selectedItems: List<WorkspaceTreeItem> =
      handlerScope.actionContext[WorkspaceTreeDataKeys.selectedTreeItems]!!
    // Drag the whole selection if the item belongs to it, otherwise only the item itself
    val draggedItems: List<WorkspaceTreeItem> = if (workspaceItem in selectedItems) {
      selectedItems
    }
    else {
      listOf(workspaceItem)
    }
    // Items that are not files are dropped. For example, a selection of two files and one other
    // item carries only the two files.
    val draggedFileItems: List<FileWorkspaceTreeItem> = draggedItems.filterIsInstance<FileWorkspaceTreeItem>()
    if (dnDRoot is DragAndDropTransferState.Dragging) {
      // This local hides the data field. The next line builds on the local, so both keys end up in
      // the final map.
      val data = data.assoc(DndDraggedFilesKey, draggedFileItems)
      // Files with no address are left out, so with three dragged files and one lacking an
      // address, this list holds two.
      val dataWithFileAddresses = data.assoc(DndFileAddressesKey, draggedFileItems.mapNotNull(FileWorkspaceTreeItem::fileAddress))
      return dnDRoot.copy(
        data = dataWithFileAddresses.assoc(
          ThumbnailKey,
          RTclosure<@Composable (NoriaContext, BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit>(arrayOf<Any?>(draggedFileItems)) { c, d -> DraggedItemsRenderer(draggedFileItems)(c, d) }
        ),
        offset = DpOffset.Zero
      )
    }
    return DragAndDropTransferState.Idle
  }
}
