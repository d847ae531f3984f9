/*
 * Runs an endless pointer loop that scrolls a tree while a file-move drag hovers near its top or
 * bottom edge. Each event must pass, in order: a move with the primary button held, a Dragging
 * state carrying DndMoveFilesEnabledKey, and a pointer strictly inside the width. The vertical
 * band then picks the direction. The scroll cell gets a copied ScrollState whose y offset shifts
 * by dragScrollIncrement, so scrolling advances once per qualifying move event rather than over
 * time.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.times
import noria.StateCell
import noria.readNonReactive
import noria.ui.core.ScrollState
import noria.ui.input.pointer.DragAndDropTransferState

// Scrolls the tree while files are dragged within the top or bottom scroll area.
internal suspend fun AwaitPointerEventScope.dragScrollPointerEvents(
  localDragAndDropTransferState: StateCell<DragAndDropTransferState>,
  dragScrollAreaHeightInPx: Float,
  scrollState: MutableState<ScrollState>,
) {
  while (true) {
    val pointerEvent = awaitPointerEvent()
    if (pointerEvent.type != PointerEventType.Move || !pointerEvent.buttons.isPrimaryPressed)
      continue
    // Reading without subscribing keeps this loop from becoming a reactive dependency of the drag
    // state.
    val dndState = (localDragAndDropTransferState.readNonReactive() as?
                    DragAndDropTransferState.Dragging) ?: continue
    if (!dndState.data.contains(DndMoveFilesEnabledKey)) continue
    val pos = pointerEvent.changes.firstOrNull()?.position ?: continue
    if (pos.x <= 0f || pos.x >= size.width) continue
    val scrollUnits: Float = when {
      // With a 20 px area and a 300 px height, y below 20 scrolls up and y from 280 on scrolls
      // down.
      pos.y < dragScrollAreaHeightInPx -> -1f
      pos.y >= size.height - dragScrollAreaHeightInPx -> +1f
      else -> continue
    }
    val oldScrollState = scrollState.value
    scrollState.value = oldScrollState.copy(
      position = DpOffset(oldScrollState.position.x,
                          oldScrollState.position.y + scrollUnits * dragScrollIncrement))
  }
}
