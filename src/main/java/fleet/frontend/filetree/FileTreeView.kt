/*
 * Renders the workspace file tree and supplies two helpers: one points a tree tab at a file, one
 * handles pointer input during drag-and-drop. The view keeps four pieces of state: a cell with the
 * item under the tree cursor, a durable scroll state, a menu origin and an action context
 * collector. It wraps the context menu in a focus group that carries focus data, test data and,
 * only while an item is focused, context actions.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.inboundDragEnabled
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.components.MenuOrigin
import fleet.frontend.ui.db.durableMutableState
import fleet.kernel.change
import noria.NoriaContext
import noria.StateCell
import noria.state
import noria.ui.withModifier
import noria.ui.components.tree.TreeModel
import noria.ui.components.tree.treeCursor
import noria.ui.core.ActionContextCollector
import noria.ui.core.ScrollState
import noria.ui.core.actionContextCollector
import noria.ui.core.contextActions
import noria.ui.core.focusData
import noria.ui.core.focusNode
import noria.ui.core.testData
import noria.ui.input.pointer.DragAndDropTransferState

// Reifies the file system entry for the address and makes it the tab's target entry,
// provided both the tab and the entry still exist when the change runs.
internal suspend fun reifyAndSetTarget(workspaceTreeTabEntity: WorkspaceTreeTabEntity, fileAddress: FileAddress) {
  // If no entry can be reified for the address, the function returns and no change is made.
  val found = reifyFsEntryForRevealingInFilesTree(fileAddress) ?: return
  change {
    if (workspaceTreeTabEntity.exists() && found.exists())
      set(workspaceTreeTabEntity, WorkspaceTreeTabEntity.targetEntryAttr, found)
  }
}



@Composable
fun NoriaContext.fileTreeView(
  treeModel: TreeModel<WorkspaceTreeItem>,
  entityForDurableState: Entity,
  options: FilesTreeOptions,
) {
  // Holds null when the tree has no cursor, and that null decides below whether context actions
  // are attached.
  val focusedItem = rememberCell {
    treeModel.treeCursor()?.item
  }
  // Stored on entityForDurableState under this key, not in composition-local memory.
  val scrollState = durableMutableState(entityForDurableState, "workspaceScrollState") {
    ScrollState()
  }
  val menuOriginState: StateCell<MenuOrigin?> = state {
    null
  }
  val actionContextCollector = remember {
    ActionContextCollector()
  }
  // The modifier chain is rebuilt whenever the focused item cell changes.
  CellConsumer(focusedItem) { focused ->
    val focusGroupModifier = Modifier.focusGroup()
      .focusData(FileTreeFocusDataSetup(treeModel, options))
      .actionContextCollector(actionContextCollector)
      .testData(WorkspaceTreeKeys.treeModel, treeModel)
      .testData(WorkspaceTreeKeys.treeFocus, focusNode)
      .let { modifier ->
        if (focused.value != null) {
          // If contextActions returns null, the chain without actions is used.
          modifier.contextActions(createWorkspaceItemContextActions(options)) ?: modifier
        }
        else modifier
      }

    withModifier(
      modifier = focusGroupModifier,
    ) {
      fileTreeViewContextMenu(menuOriginState= menuOriginState, actionContextCollector = actionContextCollector, focused = focused, treeModel = treeModel, scrollState = scrollState)
    }
  }
}

private val dragScrollAreaHeight = 100.dp

/**
 * The input block restarts whenever either state passed as a key changes.
 */
internal fun Modifier.dragScrollPointerInput(localDragAndDropTransferState: StateCell<DragAndDropTransferState>, scrollState: MutableState<ScrollState>): Modifier = pointerInput(localDragAndDropTransferState, scrollState) {
  inboundDragEnabled = true

  // The 100.dp area is converted to pixels with the current density each time the block starts.
  val dragScrollAreaHeightInPx = dragScrollAreaHeight.toPx()
  awaitPointerEventScope {
    dragScrollPointerEvents(localDragAndDropTransferState, dragScrollAreaHeightInPx, scrollState)
  }
}
