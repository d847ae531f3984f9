// Stand-in for the host IDE's basic components: icons, buttons, item cell colours, delayed content, tooltips.
package fleet.compose.theme.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.IconKey
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys
import kotlinx.coroutines.delay
import noria.NoriaContext
import noria.model.CommonTrigger
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator
import noria.ui.core.actionContextCollector
import noria.ui.events.HandlerScope

// ---- icons ----

/** The colour that tells an icon apart: fixed for the common keys, derived from the name otherwise. */
internal fun iconColor(key: IconKey): Color = when (key.name) {
  "folder" -> Color(0xFFE8A33D)
  "warning" -> Color(0xFFE5A000)
  "close" -> Color(0xFF8C8C8C)
  "reload" -> Color(0xFF3574F0)
  "symlink" -> Color(0xFF6C707E)
  else -> Color.hsv(((key.name.hashCode() and 0x7fffffff) % 360).toFloat(), 0.55f, 0.8f)
}

/** The word shown beside an icon on a button that has no text of its own. */
internal fun iconWord(key: IconKey): String = when (key.name) {
  "arrowLeft" -> "Back"
  "arrowRight" -> "Forward"
  "arrowUp" -> "Up"
  "filter" -> "Filters"
  "moreHorizontal" -> "More"
  else -> key.name.replaceFirstChar { it.uppercase() }
}

/** An icon drawn as one plain solid shape in the icon's own colour (a circle for actions, a square for files). */
@Composable
fun NoriaContext.Icon(icon: IconKey, size: DpSize = DpSize(16.dp, 16.dp), modifier: Modifier = Modifier, color: Color? = null) {
  val shape = if (icon.name.contains('.') || icon.name.startsWith("file")) RoundedCornerShape(2.dp) else CircleShape
  Box(modifier.size(size).semantics { contentDescription = icon.name }, contentAlignment = Alignment.Center) {
    Box(Modifier.size(size.width * 0.75f, size.height * 0.75f).background(color ?: iconColor(icon), shape))
  }
}

// ---- buttons ----

data class ButtonDecorations(
  val minWidth: Dp = 64.dp,
  val contentPadding: PaddingValues = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
  /** Colours of the parts of the button by name ("icon", "text"). */
  val affixGlyphStyles: Map<String, Color> = emptyMap(),
  val background: Color = Color(0xFFFFFFFF),
  val textColor: Color = Color(0xFF1E1F22),
  val borderColor: Color = Color(0xFFC9CCD6),
)

data class ButtonStyle(val decorations: ButtonDecorations)

fun buttonStyle(): ButtonStyle = ButtonStyle(ButtonDecorations())

fun largeButtonStyle(): ButtonStyle =
  ButtonStyle(ButtonDecorations(minWidth = 80.dp, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)))

fun largePrimaryButtonStyle(): ButtonStyle = ButtonStyle(
  ButtonDecorations(
    minWidth = 80.dp, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    background = Color(0xFF3574F0), textColor = Color.White, borderColor = Color(0xFF3574F0),
  )
)

fun ghostButtonStyle(): ButtonStyle = ButtonStyle(
  ButtonDecorations(minWidth = 0.dp, background = Color.Transparent, borderColor = Color.Transparent)
)

fun tinyGhostButtonStyle(): ButtonStyle = ButtonStyle(
  ButtonDecorations(
    minWidth = 0.dp, contentPadding = PaddingValues(2.dp),
    background = Color.Transparent, borderColor = Color.Transparent,
  )
)

/**
 * A button showing [text] (or [content]) and/or an icon ([icon] or [key]); a click runs [onClick]
 * with the action context collected at the button.
 */
@Composable
fun NoriaContext.Button(
  modifier: Modifier = Modifier,
  text: String? = null,
  content: String? = null,
  icon: IconKey? = null,
  key: IconKey? = null,
  style: ButtonStyle = buttonStyle(),
  enabled: Boolean = true,
  onClick: HandlerScope.() -> Unit,
) {
  val collector = remember { ActionContextCollector() }
  val d = style.decorations
  val glyph = icon ?: key
  // An icon-only button shows its icon's word, and the icon's own colour tells it apart.
  val label = text ?: content ?: glyph?.let(::iconWord)
  val shape = RoundedCornerShape(4.dp)
  Row(
    modifier
      .actionContextCollector(collector)
      .alpha(if (enabled) 1f else 0.45f)
      .background(d.background, shape)
      .border(1.dp, d.borderColor, shape)
      .defaultMinSize(minWidth = d.minWidth)
      .clickOnPress(enabled) { HandlerScope(actionContextCollector = collector, initiator = Initiator.MouseEvent).onClick() }
      .semantics(mergeDescendants = true) { role = Role.Button; if (!enabled) disabled() }
      .padding(d.contentPadding),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
  ) {
    if (glyph != null) Icon(glyph, color = d.affixGlyphStyles["icon"].takeIf { text != null || content != null })
    if (glyph != null && label != null) Spacer(Modifier.width(4.dp))
    if (label != null) BasicText(label, style = TextStyle(color = d.affixGlyphStyles["text"] ?: d.textColor, fontSize = 13.sp))
  }
}

/** An icon with its word that runs [onClick] when pressed. */
@Composable
fun NoriaContext.ClickableIcon(iconKey: IconKey, modifier: Modifier = Modifier, color: Color? = null, onClick: () -> Unit) {
  Row(modifier.clickOnPress(true) { onClick() }, verticalAlignment = Alignment.CenterVertically) {
    Icon(iconKey, color = color)
    BasicText(iconWord(iconKey), style = TextStyle(color = Color(0xFF1E1F22), fontSize = 12.sp))
  }
}

/** Runs [onClick] on a primary press and consumes it, so rows and trees under it do not see it. */
internal fun Modifier.clickOnPress(enabled: Boolean, onClick: () -> Unit): Modifier = pointerInput(enabled) {
  awaitPointerEventScope {
    while (true) {
      val event = awaitPointerEvent()
      if (event.type == PointerEventType.Release && enabled) {
        val change = event.changes.firstOrNull() ?: continue
        if (change.isConsumed) continue
        change.consume()
        onClick()
      }
      else if (event.type == PointerEventType.Press && event.buttons.isPrimaryPressed && enabled) {
        event.changes.forEach { it.consume() }
      }
    }
  }
}

// ---- cells ----

/** The colours of a list or tree cell. */
data class ItemCellColors(val text: Color, val secondaryText: Color, val fill: Color, val border: Color)

/** The state of a list or tree cell that decides its colours. */
interface ItemOpts {
  val isCursor: Boolean
  val isSelected: Boolean
  val isFocused: Boolean
  val emphasized: Boolean
  val selectedFocused: Boolean get() = isSelected && isFocused
}

/** Selected rows are filled (stronger while the list has focus); the others are transparent. */
fun NoriaContext.itemCellColors(opts: ItemOpts): ItemCellColors {
  val theme = getTheme()
  val fill = when {
    opts.selectedFocused -> theme[ThemeKeys.listItemBackgroundFocused]
    opts.isSelected || opts.emphasized -> theme[ThemeKeys.listItemBackgroundSelected]
    else -> Color.Transparent
  }
  val border = if (opts.isCursor && opts.isFocused && !opts.isSelected) theme[ThemeKeys.listItemBorderFocused] else Color.Transparent
  return ItemCellColors(
    text = if (opts.selectedFocused) theme[ThemeKeys.listItemTextSelected] else theme[ThemeKeys.listItemTextDefault],
    secondaryText = theme[ThemeKeys.listItemTextSecondary],
    fill = fill,
    border = border,
  )
}

class Thickness(val width: Dp) {
  companion object {
    val regular = Thickness(1.dp)
  }
}

/** Shows [content] only after a short while, so quick operations do not flash it. */
@Composable
fun NoriaContext.Delayed(delayMillis: Long = 300, content: @Composable (NoriaContext) -> Unit) {
  var shown by remember { mutableStateOf(false) }
  LaunchedEffect(Unit) {
    delay(delayMillis)
    shown = true
  }
  if (shown) content(this)
}

/** Shows [text] (and the trigger's name) in a tooltip while the pointer rests on [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NoriaContext.withTooltip(text: String, trigger: CommonTrigger? = null, content: @Composable NoriaContext.() -> Unit) {
  TooltipArea(tooltip = { TooltipBox(tooltipText(text, trigger)) }, delayMillis = 500) {
    content()
  }
}

internal fun tooltipText(text: String, trigger: CommonTrigger?): String =
  if (trigger == null) text else "$text ($trigger)"

@Composable
internal fun TooltipBox(text: String) {
  Box(
    Modifier
      .background(Color(0xFF2B2D30), RoundedCornerShape(4.dp))
      .padding(horizontal = 8.dp, vertical = 4.dp)
  ) {
    BasicText(text, style = TextStyle(color = Color.White, fontSize = 12.sp))
  }
}
