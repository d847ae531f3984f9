// Stand-in for the host IDE's component modifiers: the mouse handler scope and hover tooltips.
package fleet.compose.theme.components.modifiers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.TooltipBox
import fleet.compose.theme.components.tooltipText
import kotlinx.coroutines.delay
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.ui.components.PopupPosition
import noria.ui.components.layerPopup
import noria.ui.core.ActionContextCollector

/** What a mouse handler sees: the action context where the press happened. */
class ClickHandlerScope(private val collector: ActionContextCollector) {
  val actionContext: ActionContext get() = collector.collectActionContext()
}

/** Shows [text] (and the trigger's name) under the node after the pointer rests on it for half a second. */
fun Modifier.tooltip(text: String, trigger: CommonTrigger? = null): Modifier = composed {
  var hovered by remember { mutableStateOf(false) }
  var shown by remember { mutableStateOf(false) }
  LaunchedEffect(hovered) {
    shown = false
    if (hovered) {
      delay(500)
      shown = true
    }
  }
  this
    .pointerInput(Unit) {
      awaitPointerEventScope {
        while (true) {
          when (awaitPointerEvent().type) {
            PointerEventType.Enter, PointerEventType.Move -> hovered = true
            PointerEventType.Exit, PointerEventType.Press -> hovered = false
          }
        }
      }
    }
    .layerPopup({ shown }, { PopupPosition(offset = DpOffset(0.dp, 20.dp)) }, { hovered = false }, focusable = false) {
      TooltipBox(tooltipText(text, trigger))
    }
}
