/*
 * Builds the drag source for one file-tree row. It sets up the drag config, registers
 * DragAndDropTransferableHandler so the shared drag state is updated when the transferable is
 * assigned, and renders the row through ClickableModifierScope. The state cell, item, path and
 * options are passed down this chain of closures, and each closure's array lists the values its
 * body is built from.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import fleet.frontend.ui.layout.window.DndMoveFileAddressesEnabledKey
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import noria.NoriaContext
import noria.StateCell
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.DragAndDropTransferable

internal class TransferTargetScope(
  private val localDragAndDropTransferState: StateCell<DragAndDropTransferState>,
  private val workspaceItem: WorkspaceTreeItem,
  private val path: TreePath,
  private val adjustedTreeItemOpts: TreeItemOpts,
) : @Composable (BoxScope) -> Unit {
  @Composable
  override fun invoke(boxScope: BoxScope) {
    // The cast fails at runtime if the box scope is not also a NoriaContext.
    val context = boxScope as NoriaContext
    RTenterScope(context, 302)
    // The map starts empty, so an item that fails the check below gets a config with neither move
    // key set.
    val dragAndDropSettings = MutableBoundedOpenMap.from(persistentHashMapOf()).also { dnd ->
      // Only non-root file items can be moved by drag and drop
      if (workspaceItem is FileWorkspaceTreeItem && workspaceItem !is WorkspaceRootTreeItem) {
        dnd[DndMoveFilesEnabledKey] = true
        dnd[DndMoveFileAddressesEnabledKey] = true
      }
    }.persistent()
    context.DragAndDropTransferable(
      config = dragAndDropSettings,
      onTransferableAssigned = RTclosure(
        arrayOf<Any?>(localDragAndDropTransferState, workspaceItem),
        DragAndDropTransferableHandler(localDragAndDropTransferState, workspaceItem)
      ),
      content = RTclosure<@Composable (NoriaContext) -> Unit>(
        arrayOf<Any?>(path, workspaceItem, adjustedTreeItemOpts),
      ) { ClickableModifierScope(path, workspaceItem, adjustedTreeItemOpts)(it) }
    )
    RTexitScope(context)
  }
}
