// Stand-in for the host IDE's drag and drop (noria.ui.input.pointer): transfer state, drag sources and drop targets over Compose pointer input.
package noria.ui.input.pointer

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import fleet.util.openmap.BoundedOpenMap
import fleet.util.openmap.Key
import noria.NoriaContext
import noria.StateCell
import noria.readNonReactive
import noria.stateCell
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.events.HandlerScope

typealias DragData = BoundedOpenMap<DragAndDropTransferState, Any>

sealed class DragAndDropTransferState {
  data object Idle : DragAndDropTransferState()

  /** A drag in progress with its payload [data]; the thumbnail is drawn at the pointer moved by [thumbnailOffset]. */
  data class Dragging(
    val data: DragData,
    val offset: DpOffset = DpOffset.Zero,
    val thumbnailOffset: DpOffset = DpOffset.Zero,
  ) : DragAndDropTransferState()
}

/** The drag state shared by the sources and targets of the application. */
val LocalDragAndDropTransferState: ProvidableCompositionLocal<StateCell<DragAndDropTransferState>> =
  staticCompositionLocalOf { applicationDragState }

@JvmField
val localDragAndDropTransferState: ProvidableCompositionLocal<StateCell<DragAndDropTransferState>> = LocalDragAndDropTransferState

private val applicationDragState: StateCell<DragAndDropTransferState> = stateCell(DragAndDropTransferState.Idle)

/** Draws the drag thumbnail: a render function for the data. */
object ThumbnailKey : Key<@Composable (NoriaContext, DragData) -> Unit, DragAndDropTransferState>

private class DropTarget(
  var onDragOver: ((DragData) -> Unit)?,
  var onDragExit: ((DragData) -> Unit)?,
  var onDrop: ((HandlerScope, DragData) -> Unit)?,
  var acceptKey: Key<Boolean, DragAndDropTransferState>?,
  val collector: ActionContextCollector,
) {
  var coordinates: LayoutCoordinates? = null

  fun boundsIn(root: LayoutCoordinates): Rect? =
    coordinates?.takeIf { it.isAttached && it.findRootCoordinates() == root }?.boundsInWindow()

  fun accepts(data: DragData): Boolean = acceptKey?.let { data[it] == true } ?: true
}

/** The drag in progress: its targets are hit-tested by their bounds in the window. */
private object DragSession {
  val targets = mutableListOf<DropTarget>()
  var current: DropTarget? = null

  private fun dragging(state: StateCell<DragAndDropTransferState>) =
    state.readNonReactive() as? DragAndDropTransferState.Dragging

  fun move(state: StateCell<DragAndDropTransferState>, root: LayoutCoordinates, pointer: Offset) {
    val data = dragging(state)?.data ?: return
    val hit = targets
      .mapNotNull { target -> target.boundsIn(root)?.takeIf { pointer in it && target.accepts(data) }?.let { target to it } }
      .minByOrNull { (_, bounds) -> bounds.width * bounds.height }?.first
    if (hit !== current) {
      current?.onDragExit?.invoke(data)
      current = hit
    }
    val updated = dragging(state)?.data ?: return
    hit?.onDragOver?.invoke(updated)
  }

  fun drop(state: StateCell<DragAndDropTransferState>) {
    val target = current
    current = null
    val data = dragging(state)?.data
    if (target != null && data != null) {
      target.onDrop?.invoke(HandlerScope(target.collector), data)
      target.onDragExit?.invoke(dragging(state)?.data ?: data)
    }
    state.update { DragAndDropTransferState.Idle }
  }

  fun cancel(state: StateCell<DragAndDropTransferState>) {
    val data = dragging(state)?.data
    if (data != null) current?.onDragExit?.invoke(data)
    current = null
    state.update { DragAndDropTransferState.Idle }
  }
}

/**
 * A drag source: dragging [content] starts a transfer of [config]; [onTransferableAssigned] then
 * adds the payload (and thumbnail) to the transfer state.
 */
@Composable
fun NoriaContext.DragAndDropTransferable(
  config: DragData,
  onTransferableAssigned: (HandlerScope, DragData) -> Unit,
  content: @Composable NoriaContext.() -> Unit,
) {
  val state = LocalDragAndDropTransferState.current
  val collector = remember { ActionContextCollector() }
  val currentConfig by rememberUpdatedState(config)
  val currentOnAssigned by rememberUpdatedState(onTransferableAssigned)
  var coordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
  var pointer by remember { mutableStateOf<Offset?>(null) }
  Box(
    Modifier
      .actionContextCollector(collector)
      .onGloballyPositioned { coordinates = it }
      .pointerInput(state) {
        fun windowPosition(local: Offset): Pair<LayoutCoordinates, Offset>? =
          coordinates?.takeIf { it.isAttached }?.let { it.findRootCoordinates() to it.localToWindow(local) }
        detectDragGestures(
          onDragStart = { start ->
            pointer = start
            state.update { DragAndDropTransferState.Dragging(currentConfig) }
            currentOnAssigned(HandlerScope(collector), currentConfig)
            windowPosition(start)?.let { (root, at) -> DragSession.move(state, root, at) }
          },
          onDrag = { change, _ ->
            change.consume()
            pointer = change.position
            windowPosition(change.position)?.let { (root, at) -> DragSession.move(state, root, at) }
          },
          onDragEnd = {
            pointer = null
            DragSession.drop(state)
          },
          onDragCancel = {
            pointer = null
            DragSession.cancel(state)
          },
        )
      }
  ) {
    content()
    val dragging = state.read() as? DragAndDropTransferState.Dragging
    val at = pointer
    val thumbnail = dragging?.data?.get(ThumbnailKey)
    if (at != null && dragging != null && thumbnail != null) {
      Popup(offset = IntOffset(at.x.toInt() + 12 + dragging.thumbnailOffset.x.value.toInt(),
                               at.y.toInt() + 4 + dragging.thumbnailOffset.y.value.toInt())) {
        thumbnail(this, dragging.data)
      }
    }
  }
}

/**
 * A drop target around [content]: while a drag carrying [acceptKey] (when given) is over it,
 * [onDragOver] gets the transfer data at each move, [onDragExit] when the drag leaves or ends, and
 * [onDrop] when it is dropped here.
 */
@Composable
fun NoriaContext.DragAndDropTransferTarget(
  onDragOver: ((DragData) -> Unit)? = null,
  onDragExit: ((DragData) -> Unit)? = null,
  onDrop: ((HandlerScope, DragData) -> Unit)? = null,
  acceptKey: Key<Boolean, DragAndDropTransferState>? = null,
  content: @Composable BoxScope.() -> Unit,
) {
  val collector = remember { ActionContextCollector() }
  val target = remember { DropTarget(onDragOver, onDragExit, onDrop, acceptKey, collector) }
  target.onDragOver = onDragOver
  target.onDragExit = onDragExit
  target.onDrop = onDrop
  target.acceptKey = acceptKey
  DisposableEffect(target) {
    DragSession.targets.add(target)
    onDispose {
      DragSession.targets.remove(target)
      if (DragSession.current === target) DragSession.current = null
    }
  }
  Box(Modifier.actionContextCollector(collector).onGloballyPositioned { target.coordinates = it }) {
    content()
  }
}
