// Stand-in for the host IDE's input components: text inputs, links, mouse input handlers, alert dialog buttons.
package noria.ui.components

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import andel.editor.Editor
import andel.editor.ScrollCommand
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.composed
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.modifiers.ClickHandlerScope
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.TextSpec
import noria.NoriaContext
import noria.StateCell
import noria.model.Propagate
import noria.model.components.TextInputData
import noria.ui.components.tree.LocalTreeRow
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator
import noria.ui.core.actionContextCollector
import noria.ui.events.HandlerScope
import noria.windowManagement.api.MouseButton

// ---- text input ----

/**
 * A text input's data holding [text]; [selectAll] selects it all, [timestamp] asks the input to scroll to its end.
 * One line unless [maxLines] says more (names and paths: Enter goes to the input's actions).
 */
fun createTextInputData(
  text: String,
  selectAll: Boolean = false,
  timestamp: Long? = null,
  maxLines: Long = 1L,
): TextInputData {
  val length = text.length.toLong()
  val editor = Editor(
    text = text,
    selectionStart = if (selectAll) 0L else length,
    selectionEnd = length,
    scrollCommand = timestamp?.let { ScrollCommand(length, it) },
  )
  return TextInputData(text, editor, maxLines)
}

/** The state of a text input and what it does on edits, Enter and Escape. */
class TextInputModel internal constructor(
  val state: StateCell<TextInputData>,
  internal val onValueChange: ((String) -> Unit)?,
  internal val onAction: (HandlerScope.(String) -> Unit)?,
  internal val onEscape: (() -> Unit)?,
  internal val onEnter: ((String) -> Unit)?,
  internal val collector: ActionContextCollector,
)

/**
 * The model of a text input over [state]: [onValueChange] and [onAction] hear each edit (the latter
 * with the input's action context), [onEnter] / [onEscape] the keys.
 */
@Composable
fun NoriaContext.textInputModel(
  state: StateCell<TextInputData>,
  onValueChange: ((String) -> Unit)? = null,
  onAction: (HandlerScope.(String) -> Unit)? = null,
  onEscape: (() -> Unit)? = null,
  onEnter: ((String) -> Unit)? = null,
): TextInputModel {
  val collector = remember { ActionContextCollector() }
  return TextInputModel(state, onValueChange, onAction, onEscape, onEnter, collector)
}

data class TextInputStyle(
  val textColor: Color,
  val background: Color,
  val borderColor: Color,
  /** Takes the keyboard focus when shown (inline editors in trees). */
  val autoFocus: Boolean = false,
)

fun NoriaContext.defaultTextInputStyle(): TextInputStyle =
  TextInputStyle(Color(0xFF1E1F22), Color.White, Color(0xFFC9CCD6))

fun NoriaContext.errorTextInputStyle(): TextInputStyle =
  TextInputStyle(Color(0xFF1E1F22), Color(0xFFFFF2F3), Color(0xFFDB3B4B))

fun TreeCellInnerTextInputStyle(): TextInputStyle =
  TextInputStyle(Color(0xFF1E1F22), Color.White, Color(0xFF3574F0), autoFocus = true)

fun TreeCellInnerErrorTextInputStyle(): TextInputStyle =
  TextInputStyle(Color(0xFF1E1F22), Color(0xFFFFF2F3), Color(0xFFDB3B4B), autoFocus = true)

/** An editable one-line text bound to [model]'s state; Enter and Escape go to the model. */
@Composable
fun NoriaContext.TextInput(
  model: TextInputModel,
  modifier: Modifier = Modifier,
  style: TextInputStyle? = null,
  textInputStyle: TextInputStyle? = null,
) {
  val look = style ?: textInputStyle ?: defaultTextInputStyle()
  val data = model.state.read()
  val value = TextFieldValue(
    data.content,
    TextRange(data.editor.selectionStart.toInt().coerceIn(0, data.content.length), data.editor.selectionEnd.toInt().coerceIn(0, data.content.length)),
  )
  val focusRequester = remember { FocusRequester() }
  if (look.autoFocus) {
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
  }
  // An inline input of a tree row that Enter or Escape (the last key typed) closes gives the focus back to the tree.
  val closedByKey = remember { booleanArrayOf(false) }
  val treeRow = LocalTreeRow.current
  if (treeRow != null) DisposableEffect(Unit) { onDispose { if (closedByKey[0]) treeRow.returnFocus() } }
  val shape = RoundedCornerShape(4.dp)
  BasicTextField(
    value = value,
    onValueChange = { new ->
      val changed = new.text != data.content
      model.state.update {
        it.copy(
          content = new.text,
          editor = it.editor.copy(text = new.text, selectionStart = new.selection.start.toLong(), selectionEnd = new.selection.end.toLong()),
        )
      }
      if (changed) {
        model.onValueChange?.invoke(new.text)
        model.onAction?.invoke(HandlerScope(model.collector, Initiator.Keyboard), new.text)
      }
    },
    singleLine = data.maxLines <= 1L || model.onEnter != null,
    textStyle = getTheme()[TextStyleKeys.default].toTextStyle().copy(color = look.textColor),
    cursorBrush = SolidColor(look.textColor),
    modifier = modifier
      .actionContextCollector(model.collector)
      .focusRequester(focusRequester)
      .onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        closedByKey[0] = event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Escape
        when (event.key) {
          Key.Enter, Key.NumPadEnter -> model.onEnter?.let { it(model.state.read().content); true } ?: false
          Key.Escape -> model.onEscape?.let { it(); true } ?: false
          else -> false
        }
      }
      .background(look.background, shape)
      .border(1.dp, look.borderColor, shape)
      .padding(horizontal = 4.dp, vertical = 2.dp),
  )
}

// ---- link ----

/** Underlined link-coloured text; a click runs [onClick]. */
@Composable
fun NoriaContext.Link(text: String, style: ThemeKey<TextSpec> = TextStyleKeys.default, onClick: () -> Unit) {
  BasicText(
    text,
    Modifier.mouseInput(onClick = onClick, propagate = Propagate.STOP),
    style = getTheme()[style].toTextStyle().copy(color = Color(0xFF3574F0), textDecoration = TextDecoration.Underline),
  )
}

// ---- mouse input ----

/**
 * Mouse handling: [mouseEventHandler] hears each press of [buttons] with the press change,
 * [onClick] / [onDoubleClick] hear clicks of the primary button. [propagate] STOP consumes the
 * press so that handlers around it (tree rows) do not see it.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.mouseInput(
  mouseEventHandler: ((ClickHandlerScope, PointerInputChange) -> Unit)? = null,
  onClick: (() -> Unit)? = null,
  propagate: Propagate = Propagate.CONTINUE,
  onDoubleClick: (() -> Unit)? = null,
  buttons: MouseButton = MouseButton.Left,
): Modifier = composed {
  val collector = remember { ActionContextCollector() }
  val handler = rememberUpdatedState(mouseEventHandler)
  val click = rememberUpdatedState(onClick)
  val doubleClick = rememberUpdatedState(onDoubleClick)
  actionContextCollector(collector).pointerInput(buttons, propagate) {
    var lastClick = 0L
    awaitPointerEventScope {
      while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Press) continue
        val change = event.changes.firstOrNull() ?: continue
        val pressed = when (event.button) {
          PointerButton.Secondary -> MouseButton.Right
          PointerButton.Tertiary -> MouseButton.Middle
          else -> MouseButton.Left
        }
        if (pressed != buttons) continue
        handler.value?.invoke(ClickHandlerScope(collector), change)
        if (propagate == Propagate.STOP) change.consume()
        if (pressed == MouseButton.Left) {
          val now = change.uptimeMillis
          val onDouble = doubleClick.value
          if (onDouble != null && now - lastClick < 400) {
            onDouble()
            lastClick = 0L
          }
          else {
            // A click is the press and its release (after what the press itself changed).
            if (click.value != null && waitForUpOrCancellation() != null) click.value?.invoke()
            lastClick = now
          }
        }
      }
    }
  }
}

// ---- alert dialog buttons ----

enum class AlertDialogActionType { Confirm, Cancel }

/** A button of an alert dialog; the dialog returns the one chosen. */
sealed class AlertDialogAction(val text: String, val type: AlertDialogActionType, val isDefault: Boolean) {
  class Cancel(text: String = "Cancel") : AlertDialogAction(text, AlertDialogActionType.Cancel, false)
  class Confirm(text: String, isDefault: Boolean = false) : AlertDialogAction(text, AlertDialogActionType.Confirm, isDefault)
}
