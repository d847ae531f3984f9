// Stand-in for the host IDE's frontend components: action buttons and menu items, validation error popups.
package fleet.frontend.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.zIndex
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.components.ActionMenuItem
import fleet.compose.theme.components.MenuItem
import fleet.frontend.util.ValidationError
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.ActionKeymap
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.findAction
import noria.model.performAction
import noria.ui.components.PopupConstraints
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector

/** Where a button shows the shortcut of its action. */
enum class ShortcutHintPosition { Inline }

/** A menu item for the action that answers [trigger] in [actionContext]; null when none is available. */
@Composable
fun NoriaContext.actionMenuItem(trigger: CommonTrigger, actionContext: ActionContext, label: String? = null): MenuItem? =
  actionContext.findAction(trigger)?.let { presented -> ActionMenuItem(presented.action, actionContext, label ?: presented.name) }

/** A menu item for the action [id] in [actionContext]; null when it is not available there. */
@Composable
fun NoriaContext.actionMenuItem(id: ActionId, actionContext: ActionContext, label: String? = null): MenuItem? =
  actionContext.findAction(id)?.let { presented -> ActionMenuItem(presented.action, actionContext, label ?: presented.name) }

/** A button performing the action that answers [trigger] where the button stands, with its shortcut after the label. */
@Composable
fun RowScope.actionButton(trigger: CommonTrigger, label: String? = null, shortcutHintPosition: ShortcutHintPosition = ShortcutHintPosition.Inline) {
  val collector = remember { ActionContextCollector() }
  val text = label ?: collector.collectActionContext().findAction(trigger)?.name ?: trigger.name
  PlainActionButton(listOfNotNull(text, trigger.shortcutText).joinToString("  "), collector) { performAction(collector.collectActionContext(), trigger) }
}

/** A button performing the action [id] where the button stands. */
@Composable
fun RowScope.actionButton(id: ActionId, label: String, shortcutHintPosition: ShortcutHintPosition = ShortcutHintPosition.Inline) {
  val collector = remember { ActionContextCollector() }
  val hint = ActionKeymap.chords(id).firstOrNull()?.toString()
  PlainActionButton(listOfNotNull(label, hint).joinToString("  "), collector) { performAction(collector.collectActionContext(), id) }
}

@Composable
private fun PlainActionButton(text: String, collector: ActionContextCollector, onClick: () -> Unit) {
  Box(
    Modifier
      .actionContextCollector(collector)
      .border(1.dp, Color(0xFF8A8A8A), RoundedCornerShape(4.dp))
      .clickable { onClick() }
      .padding(horizontal = 10.dp, vertical = 4.dp)
  ) {
    BasicText(text, style = TextStyle(fontSize = 13.sp))
  }
}

/** Shows [error] right under the element while there is one. */
fun Modifier.validationErrorPopup(error: ValidationError?, popupModifier: Modifier = Modifier, constraints: PopupConstraints? = null): Modifier =
  validationErrorPopup(error?.message, popupModifier)

/**
 * Shows [message] right under the element while there is one, drawn over the neighbours below
 * (a modifier cannot open a window of its own).
 */
fun Modifier.validationErrorPopup(message: String?, popupModifier: Modifier = Modifier): Modifier =
  if (message == null) this
  else composed {
    val measurer = rememberTextMeasurer()
    semantics { error(message) }.zIndex(1f).drawWithContent {
      drawContent()
      val pad = 4.dp.toPx()
      // Wrapped to the element's width: the view around it clips what stands out to the side.
      val layout = measurer.measure(message, TextStyle(color = Color(0xFF9A1010), fontSize = 12.sp),
                                    constraints = Constraints(maxWidth = (size.width - 2 * pad).toInt().coerceAtLeast(1)))
      val top = size.height + 2.dp.toPx()
      val box = Size(maxOf(size.width, layout.size.width + 2 * pad), layout.size.height + 2 * pad)
      drawRect(Color(0xFFFFE8E8), Offset(0f, top), box)
      drawRect(Color(0xFFD04040), Offset(0f, top), box, style = Stroke(1.dp.toPx()))
      drawText(layout, topLeft = Offset(pad, top + pad))
    }
  }
