/*
 * Drop callback that pastes the dragged files into the folder stored under DndTargetFolderKey. It
 * clears the shared highlight, turns the dragged items into file addresses and checks the target.
 * It then reads the platform copy modifier and launches the paste as a saga in the plugin scope.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.platform.WindowInfo
import fleet.api.FileAddress
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.plugins.misc.frontend.clipboard.pasteFilesAndRevealInFilesTree
import fleet.util.Os
import fleet.util.openmap.BoundedOpenMap
import noria.ui.events.HandlerScope
import noria.ui.input.pointer.DragAndDropTransferState

internal class DropOnWorkspaceItemHandler(
  private val dropTargetFolderState: MutableState<FileWorkspaceTreeItem?>,
  private val windowInfo: WindowInfo,
  private val pluginScope: PluginScope) : Function2<HandlerScope, BoundedOpenMap<DragAndDropTransferState, Any>, Unit> {
  override fun invoke(handlerScope: HandlerScope, transferData: BoundedOpenMap<DragAndDropTransferState, Any>) {
    val dropTargetFolder = transferData[DndTargetFolderKey]

    // With no folder in the transfer data, nothing happens, and the highlight state is not
    // cleared.
    if (dropTargetFolder != null) {
      dropTargetFolderState.value = null

      // Items without a file address are skipped; a missing DndDraggedFilesKey gives null.
      val draggedItems: List<FileAddress>? = transferData[DndDraggedFilesKey]?.mapNotNull { draggedItem ->
        draggedItem.fileAddress()
      }

      val targetFolderAddr = dropTargetFolder.deepestEntry?.fileAddress()

      // A drop onto one of the dragged items itself is ignored.
      if (draggedItems != null && draggedItems.isNotEmpty() && targetFolderAddr != null && targetFolderAddr !in draggedItems) {
        val isCopyModifier = if (Os.INSTANCE.isMac()) {
          windowInfo.keyboardModifiers.isAltPressed
        }
        else {
          windowInfo.keyboardModifiers.isCtrlPressed
        }

        pluginScope.saga {
          // The last argument is false only when the copy modifier is held (Alt on macOS, Ctrl
          // elsewhere).
          pasteFilesAndRevealInFilesTree(draggedItems, targetFolderAddr, isCopyModifier.not())
        }
      }
    }
  }
}
