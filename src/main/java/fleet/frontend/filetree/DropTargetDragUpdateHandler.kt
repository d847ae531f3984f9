/*
 * Drag-over callback for one tree row that stores the row's drop-target folder in shared state.
 * For expandable folders it schedules a delayed expansion, and it rewrites the drag transfer data
 * so that the current target travels with the drag. The shared MutableState links this handler,
 * its own expansion check and the clearing and drop handlers.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.MutableState
import fleet.util.openmap.BoundedOpenMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import noria.StateCell
import noria.ui.components.tree.TreeDataKeys
import noria.ui.core.ActionContextCollector
import noria.ui.input.pointer.DragAndDropTransferState

internal class DropTargetDragUpdateHandler(
  private val workspaceItem: WorkspaceTreeItem,
  private val dropTargetFolderState: MutableState<FileWorkspaceTreeItem?>,
  private val scope: CoroutineScope,
  private val localDragAndDropTransferState: StateCell<DragAndDropTransferState>,
  private val actionContextCollector: ActionContextCollector,
) : Function1<BoundedOpenMap<DragAndDropTransferState, Any>, Unit> {
  override fun invoke(transferData: BoundedOpenMap<DragAndDropTransferState, Any>) {
    val newDropTargetFolder = workspaceItem.dropTargetFolder()

    dropTargetFolderState.value = newDropTargetFolder

    if (newDropTargetFolder != null && newDropTargetFolder.expandable) {
      // Expand the folder once the drag has hovered over it for a while
      scope.launch {
        delay(800)
        // Each call launches its own coroutine, and after 800 ms it expands only if the state
        // still holds this same folder.
        if (newDropTargetFolder == dropTargetFolderState.value) {
          val actionContext = actionContextCollector.collectActionContext()

          actionContext[TreeDataKeys.treeModel]?.let { treeModel ->
            treeModel.expandPath(actionContext, newDropTargetFolder.treePath())
          }
        }
      }
    }

    // A state that is not Dragging becomes Idle. The key is set or removed on the transferData
    // argument, not on the data inside the current state.
    localDragAndDropTransferState.update {
      when {
        // Only expandable folders are kept as the target, so a drop without this key pastes
        // nothing.
        newDropTargetFolder != null && newDropTargetFolder.expandable -> {
          (it as? DragAndDropTransferState.Dragging)?.copy(
            transferData.assoc(DndTargetFolderKey, newDropTargetFolder))
          ?: DragAndDropTransferState.Idle
        }
        else -> {
          (it as? DragAndDropTransferState.Dragging)?.copy(
            transferData.dissoc(DndTargetFolderKey))
          ?: DragAndDropTransferState.Idle
        }
      }
    }
  }
}
