/*
 * Renders a workspace tree row as a drag-and-drop target whose content is the row itself. Details
 * is the entry point: it builds RenderWorkspaceItemDropTarget from its arguments and invokes it on
 * the receiving context. Invoke reads the plugin scope and window info from the context, then
 * wires three handlers around one shared dropTargetFolderState: drag-over updates it, drag-exit
 * clears it, and drop consumes it. DndMoveFilesEnabledKey is passed as the accept key, and the row
 * content is drawn by TransferTargetScope.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import fleet.frontend.localPluginScope
import fleet.kernel.plugins.PluginScope
import fleet.util.openmap.Key
import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext
import noria.StateCell
import noria.getCurrent
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts
import noria.ui.core.ActionContextCollector
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.DragAndDropTransferTarget

/**
 * Holds everything the handlers and row content need; dropTargetFolderState is the one mutable
 * value that all three handlers read or write.
 */
private class RenderWorkspaceItemDropTarget(
  private val dropTargetFolderState: MutableState<FileWorkspaceTreeItem?>,
  private val workspaceItem: WorkspaceTreeItem,
  private val localDragAndDropTransferState: StateCell<DragAndDropTransferState>,
  private val path: TreePath,
  private val adjustedTreeItemOpts: TreeItemOpts,
  private val scope: CoroutineScope,
  private val actionContextCollector: ActionContextCollector,
) : @Composable (NoriaContext) -> Unit {
  @Composable
  override fun invoke(thisWithModifier: NoriaContext) {
    run {
      // These two lookups feed only the drop handler, and they are part of its closure key, so a
      // change in either yields a new handler.
      val pluginScope: PluginScope = thisWithModifier.getCurrent(localPluginScope)
      val windowInfo: WindowInfo = thisWithModifier.getCurrent(LocalWindowInfo)
      val localDndMoveFilesEnabled: Key<Boolean, DragAndDropTransferState> = DndMoveFilesEnabledKey
      // Opens a scope around the target call; it is closed only after DragAndDropTransferTarget
      // returns.
      thisWithModifier.RTenterScope(303)
      // onDragOver and onDragExit are built fresh on every call, while onDrop and content go
      // through RTclosure with explicit key arrays.
      thisWithModifier.DragAndDropTransferTarget(
        onDragOver = DropTargetDragUpdateHandler(
          workspaceItem = workspaceItem,
          dropTargetFolderState = dropTargetFolderState,
          scope = scope,
          localDragAndDropTransferState = localDragAndDropTransferState,
          actionContextCollector = actionContextCollector,
        ),
        onDragExit = ClearDropTargetFolderHandler(
          dropTargetFolderState,
        ),
        // closures are keyed by the values they capture
        onDrop = RTclosure(
          arrayOf(
            dropTargetFolderState,
            windowInfo,
            pluginScope,
          ),
          DropOnWorkspaceItemHandler(
            dropTargetFolderState,
            windowInfo,
            pluginScope,
          ),
        ),
        acceptKey = localDndMoveFilesEnabled,
        // A class object would be called through its (miscompiled) composable bridge; a lambda calls it directly.
        content = RTclosure<@Composable (BoxScope) -> Unit>(
          arrayOf(
            workspaceItem,
            localDragAndDropTransferState,
            path,
            adjustedTreeItemOpts,
          ),
        ) {
          // Built from the same four values as the key above and applied at once to the BoxScope
          // the target provides.
          TransferTargetScope(
            localDragAndDropTransferState,
            workspaceItem,
            path,
            adjustedTreeItemOpts,
          )(it)
        },
      )
      // Closes the scope opened above; each enter in this method has exactly one exit after the
      // call it wraps.
      run {
        thisWithModifier.RTexitScope()
      }
    }
  }
}

/**
 * The row of [workspaceItem] as a drop target for dragged files, itself draggable.
 */
@Composable
internal fun NoriaContext.Details(
  workspaceItem: WorkspaceTreeItem,
  opts: TreeItemOpts,
  path: TreePath,
  dragAndDropTransferState: StateCell<DragAndDropTransferState>,
  dropTargetFolderState: MutableState<FileWorkspaceTreeItem?>,
  coroutineScope: CoroutineScope,
  actionContextCollector: ActionContextCollector,
) = RenderWorkspaceItemDropTarget(dropTargetFolderState, workspaceItem, dragAndDropTransferState, path, opts, coroutineScope, actionContextCollector)(this)
