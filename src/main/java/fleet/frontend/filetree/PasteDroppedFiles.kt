/*
 * Handles a drop on the file tree. When the dropped data names a target folder, it collects the
 * dragged items' file addresses. Unless that list is empty or contains the target, it starts a
 * saga in the plugin scope that pastes them into this handler's fileAddress. Keyboard modifiers
 * read at drop time decide between copy and move.
 */
package fleet.frontend.filetree

import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.platform.WindowInfo

import com.jetbrains.rhizomedb.Entity

import fleet.api.FileAddress
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.Os
import fleet.util.openmap.BoundedOpenMap

import noria.ui.events.HandlerScope
import noria.ui.input.pointer.DragAndDropTransferState

internal class PasteDroppedFiles(private val fileAddress: FileAddress?, private val windowInfo: WindowInfo, private val pluginScope: PluginScope) : (HandlerScope, BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit {
    override fun invoke(thisDragAndDropTransferTarget: HandlerScope, it: BoundedOpenMap<DragAndDropTransferState, Any>) {
      // Nothing happens unless AssociateDropTargetItem recorded a target item in the data.
      val item = it.get(DndTargetFolderKey)
      if (item != null) {
        val address = fileAddress
        val info = windowInfo
        val scope = pluginScope
        val draggedItems = it.get(DndDraggedFilesKey)
        // Every dragged item and the handler's fileAddress must have a file address here; a null
        // throws NullPointerException.
        val draggedFileAddresses = draggedItems?.map { item -> item.fileAddress()!! }
        val targetFileAddress = address!!
        // a folder cannot be dropped into itself
        if (draggedFileAddresses != null && draggedFileAddresses.isNotEmpty() && !draggedFileAddresses.contains(targetFileAddress)) {
          // Alt on macOS and Ctrl elsewhere select copy. For example, Ctrl held on Linux makes
          // isCopyModifier true, so PasteDraggedFiles copies instead of moving.
          val isCopyModifier = if(Os.INSTANCE.isMac) info.keyboardModifiers.isAltPressed else info.keyboardModifiers.isCtrlPressed
          // The saga belongs to the plugin scope and is attached to no entities.
          scope.saga(*emptyArray<Entity>()) {
            PasteDraggedFiles(draggedFileAddresses, targetFileAddress, isCopyModifier).invoke(this)
          }
        }
      }
    }
  }
