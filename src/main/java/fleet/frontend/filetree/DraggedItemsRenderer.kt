/*
 * Composable drag preview that draws the file items given at construction.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.util.openmap.BoundedOpenMap
import noria.NoriaContext
import noria.ui.input.pointer.DragAndDropTransferState

internal class DraggedItemsRenderer(private val draggedFileItems: List<FileWorkspaceTreeItem>) :
  @Composable (NoriaContext, BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit {
  @Composable
  override fun invoke(noriaContext: NoriaContext, transferData: BoundedOpenMap<DragAndDropTransferState, Any>) {
    // The transfer data is not read, so the same items are drawn on every call.
    noriaContext.renderDraggedItems(draggedFileItems)
  }
}
