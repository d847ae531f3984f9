/*
 * Reads the current drag-and-drop transfer, derives per-item drag options and folds them into the
 * tree item options before anything is drawn. The adjusted options feed both branches: the rename
 * editor, or the item details wrapped in a modifier chain that collects action context and
 * attaches the context menu. The menu origin state is handed to that menu modifier, and a non-null
 * value emphasizes the row.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import fleet.compose.theme.components.MenuOrigin
import noria.NoriaContext
import noria.model.components.TreePath
import noria.state
import noria.ui.components.tree.TreeItemOpts
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.boundary
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.LocalDragAndDropTransferState
import noria.ui.withModifier

/**
 * Renders one workspace tree item: the rename editor while the item is being renamed,
 * otherwise the item row with its context menu and drag-and-drop highlighting.
 */
@Composable
fun NoriaContext.renderWorkspaceItem(
  workspaceItem: WorkspaceTreeItem,
  path: TreePath,
  opts: TreeItemOpts,
  filesTreeOptions: FilesTreeOptions,
) {
  boundary {
    // Menu origin starts null, so a freshly composed row is not emphasized for an open menu.
    val menuOriginState = state<MenuOrigin?> { null }
    val localDragAndDropTransferState = LocalDragAndDropTransferState.current
    val dragData =
      (localDragAndDropTransferState.read() as? DragAndDropTransferState.Dragging)?.data
    // Moving files by drag-and-drop is only active when the dragged data enables it
    val isDndOn = dragData != null && dragData.get(DndMoveFilesEnabledKey) == true
    // With the move disabled, the none options make every drag check below false, so the choice
    // falls through to the menu check or the plain options.
    val dnd = if (isDndOn) itemDnDOptions(workspaceItem, opts, dragData) else ItemDnDOptions.none
    // Branches are tried in order and the first match wins, so an item that is both the drag
    // source and a target gets the dragged-out styling only.
    val adjustedTreeItemOpts =
      when {
        dnd.isDndSource() ->
          opts.copy(isSelected = false, emphasized = true, draggedOut = true, dragSource = true)
        dnd.isTargetedByDnDToRoot() ->
          opts.copy(
            emphasized = true,
            target = true,
            hasSelectionAbove = dnd.hasSelectionAbove,
            hasSelectionBelow = dnd.hasSelectionBelow,
          )
        dnd.isTargetedByDnd() ->
          opts.copy(
            emphasized = true,
            hasSelectionAbove = dnd.hasSelectionAbove,
            hasSelectionBelow = dnd.hasSelectionBelow,
            targetInputBottom = true,
          )
        // A drag that neither starts from nor targets this item still clears its selection
        // highlight.
        isDndOn -> opts.copy(isSelected = false)
        menuOriginState.read() != null -> opts.copy(emphasized = true)
        else -> opts
      }

    val renamingWorkspaceItemCandidate = renamingItem(workspaceItem)
    when (renamingWorkspaceItemCandidate) {
      null -> {
        // These objects are remembered so the collector, the drop target folder and the coroutine
        // scope persist across recompositions of the row.
        val contextCollector = remember { ActionContextCollector() }
        val dropTargetFolderState = remember { mutableStateOf<FileWorkspaceTreeItem?>(null) }
        val coroutineScope = rememberCoroutineScope()

        withModifier(
          with(Modifier) {
            actionContextCollector(contextCollector)
              .workspaceItemContextMenu(
                workspaceItem = workspaceItem,
                menuOriginState = menuOriginState,
                isCursor = adjustedTreeItemOpts.isCursor,
                filesTreeOptions = filesTreeOptions,
              )
          }
        ) {
          Details(
            workspaceItem = workspaceItem,
            opts = adjustedTreeItemOpts,
            path = path,
            dragAndDropTransferState = localDragAndDropTransferState,
            dropTargetFolderState = dropTargetFolderState,
            coroutineScope = coroutineScope,
            actionContextCollector = contextCollector,
          )
        }
      }
      else -> {
        RenameTreeItem(path, renamingWorkspaceItemCandidate, adjustedTreeItemOpts)
      }
    }
  }
}
