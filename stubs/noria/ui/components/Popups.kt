// Stand-in for the host IDE's popups: popup positions, closeable popups, popup buttons and the popup layer.
package noria.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import fleet.compose.theme.IconKey
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.buttonStyle
import fleet.compose.theme.defaultPopupModifier
import noria.NoriaContext
import noria.StateCell
import noria.model.PopupDirection
import noria.model.PopupFocusPolicy
import androidx.compose.runtime.snapshots.Snapshot
import noria.model.CommonDataKeys
import noria.model.Propagate
import noria.model.performAction
import noria.model.triggersFor
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator
import noria.ui.core.actionContextCollector

/**
 * Where a popup opens: below its anchor, growing to the right ([PopupDirection.LeftToRight]) or to
 * the left; [offset], when given, is the point inside the anchor to open at (a click point).
 */
data class PopupPosition(
  val direction: PopupDirection = PopupDirection.LeftToRight,
  val offset: DpOffset? = null,
)

/** How wide a popup may be: free, or as wide as its anchor. */
enum class PopupConstraints { None, ParentWidth }

/** Closes the popup the content is shown in (menus call it after running an item). */
val LocalPopupCloser = compositionLocalOf<() -> Unit> { {} }

/** Places a popup relative to an anchor rectangle given in window coordinates. */
internal class AnchoredPositionProvider(
  private val anchor: () -> Rect?,
  private val position: PopupPosition,
  private val density: Density,
) : PopupPositionProvider {
  override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
    val a = anchor()?.roundToIntRect() ?: anchorBounds
    val point = position.offset?.let { with(density) { IntOffset(a.left + it.x.roundToPx(), a.top + it.y.roundToPx()) } }
    var x = when {
      point != null -> point.x
      position.direction == PopupDirection.RightToLeft -> a.right - popupContentSize.width
      else -> a.left
    }
    var y = point?.y ?: a.bottom
    if (x + popupContentSize.width > windowSize.width) x = windowSize.width - popupContentSize.width
    if (y + popupContentSize.height > windowSize.height) y = ((point?.y ?: a.top) - popupContentSize.height)
    return IntOffset(x.coerceAtLeast(0), y.coerceAtLeast(0))
  }
}

/** The popup [content] inside the default popup look; Escape closes it. */
@Composable
internal fun NoriaContext.PopupBody(
  anchor: () -> Rect?,
  position: PopupPosition,
  focusable: Boolean,
  minWidth: Int?,
  close: () -> Unit,
  content: @Composable NoriaContext.() -> Unit,
) {
  val density = LocalDensity.current
  val provider = remember(position, density) { AnchoredPositionProvider(anchor, position, density) }
  Popup(
    popupPositionProvider = provider,
    onDismissRequest = close,
    properties = PopupProperties(focusable = focusable),
  ) {
    CompositionLocalProvider(LocalPopupCloser provides close) {
      Box(
        defaultPopupModifier
          .let { m -> minWidth?.let { with(density) { m.widthIn(min = it.toDp()) } } ?: m }
          .onPreviewKeyEvent {
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
              close(); true
            }
            else false
          }
      ) {
        content()
      }
    }
  }
}

/** A popup asked for by a modifier; the nearest [PopupHost] draws it. */
internal class PopupRequest(
  val anchor: () -> Rect?,
  val position: () -> PopupPosition,
  val close: () -> Unit,
  val focusable: Boolean,
  val content: @Composable NoriaContext.() -> Unit,
)

internal class PopupLayer {
  val requests = mutableStateListOf<PopupRequest>()
}

internal val LocalPopupLayer = compositionLocalOf<PopupLayer?> { null }

/**
 * Draws the popups that modifiers under it ask for ([closeablePopup], tooltips). The host window
 * puts one around its content; tree views have their own.
 */
@Composable
fun NoriaContext.PopupHost(content: @Composable NoriaContext.() -> Unit) {
  val layer = remember { PopupLayer() }
  CompositionLocalProvider(LocalPopupLayer provides layer) {
    content()
    for (request in layer.requests.toList()) {
      PopupBody(request.anchor, request.position(), focusable = request.focusable, minWidth = null, close = request.close, content = request.content)
    }
  }
}

/** Registers a popup with the nearest popup host while [shown] reads true, anchored to this node. */
internal fun Modifier.layerPopup(
  shown: () -> Boolean,
  position: () -> PopupPosition,
  close: () -> Unit,
  focusable: Boolean,
  content: @Composable NoriaContext.() -> Unit,
): Modifier = composed {
  val layer = LocalPopupLayer.current
  var bounds by remember { mutableStateOf<Rect?>(null) }
  val currentContent = rememberUpdatedState(content)
  val currentPosition = rememberUpdatedState(position)
  val currentClose = rememberUpdatedState(close)
  val isShown = shown()
  if (layer != null && isShown) {
    DisposableEffect(layer) {
      val request = PopupRequest({ bounds }, { currentPosition.value() }, { currentClose.value() }, focusable) { currentContent.value(this) }
      layer.requests.add(request)
      onDispose { layer.requests.remove(request) }
    }
  }
  onGloballyPositioned { bounds = it.boundsInWindow() }
}

/** Shows [content] in a popup at [position] while [shown] is true; closing it sets [shown] to false. */
fun Modifier.closeablePopup(
  shown: StateCell<Boolean>,
  position: PopupPosition,
  content: @Composable NoriaContext.() -> Unit,
): Modifier = layerPopup({ shown.read() }, { position }, { shown.update { false } }, focusable = true, content)

/**
 * Lays out [content] (the anchor) and, while [shown] is true, the popup body [dismiss] below it.
 * Escape, a click outside or [PopupFocusPolicy.CloseOnUnfocus] close it by setting [shown] to false.
 * A popup that is not [focusable] leaves the keyboard with the anchor.
 */
@Composable
fun NoriaContext.withCloseablePopup(
  shown: StateCell<Boolean>,
  dismiss: @Composable NoriaContext.() -> Unit,
  focusable: Boolean = true,
  policy: PopupFocusPolicy = PopupFocusPolicy.Default,
  constraints: PopupConstraints = PopupConstraints.None,
  content: @Composable NoriaContext.() -> Unit,
) {
  var bounds by remember { mutableStateOf<Rect?>(null) }
  // A popup that leaves the keyboard with the anchor hears the anchor's keys first (Tab / Enter pick
  // from a completion list, Escape closes it).
  val popupActions = remember { ActionContextCollector() }
  val keys = if (focusable) Modifier else Modifier.onPreviewKeyEvent { event ->
    when {
      event.type != KeyEventType.KeyDown || !Snapshot.withoutReadObservation { shown.read() } -> false
      event.key == Key.Escape -> { shown.update { false }; true }
      else -> popupActions.collectActionContext().put(CommonDataKeys.initiator, Initiator.Keyboard)
        .let { context -> triggersFor(event).any { performAction(context, it) == Propagate.STOP } }
    }
  }
  Box(Modifier.onGloballyPositioned { bounds = it.boundsInWindow() }.then(keys), propagateMinConstraints = true) {
    content()
    if (shown.read()) {
      val minWidth = if (constraints == PopupConstraints.ParentWidth) bounds?.width?.toInt() else null
      PopupBody({ bounds }, PopupPosition(), focusable, minWidth, { shown.update { false } }) {
        val context = this
        Box(Modifier.actionContextCollector(popupActions)) { context.dismiss() }
      }
    }
  }
}

/** A button that opens [content] in a popup at [position]; a second click or Escape closes it. */
@Composable
fun NoriaContext.popupButton(
  icon: IconKey? = null,
  glyph: IconKey? = null,
  position: PopupPosition = PopupPosition(),
  style: ButtonStyle = buttonStyle(),
  content: @Composable NoriaContext.() -> Unit,
) {
  var open by remember { mutableStateOf(false) }
  var bounds by remember { mutableStateOf<Rect?>(null) }
  Box(Modifier.onGloballyPositioned { bounds = it.boundsInWindow() }) {
    Button(icon = icon ?: glyph, style = style) { open = !open }
    if (open) PopupBody({ bounds }, position, focusable = true, minWidth = null, close = { open = false }, content = content)
  }
}
