/*
 * Composable drag thumbnail that renders just this one tree item through renderDraggedItems and
 * ignores the data map it receives.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.util.openmap.BoundedOpenMap

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.input.pointer.DragAndDropTransferState

internal class ShowDraggedItemsContent(private val item: CombinedFolderWorkspaceTreeItem) : @Composable (NoriaContext, BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit {
    @Composable
    override fun invoke(context: NoriaContext, it: BoundedOpenMap<DragAndDropTransferState, Any>) {
      run {
        // The scope enter and the exit below must stay paired around the render.
        context.RTenterScope(198)
        context.renderDraggedItems(listOf(item))
        context.RTexitScope()
      }
    }
  }
