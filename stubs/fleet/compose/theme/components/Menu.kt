// Stand-in for the host IDE's menus: menu items (actions, groups, checkboxes, separators), the menu and its origin.
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.findAction
import noria.model.present
import noria.ui.components.LocalPopupCloser
import noria.ui.components.PopupBody
import noria.ui.components.PopupPosition

/** An entry of a menu. */
sealed class MenuItem {
  /** Runs [action] in [actionContext]; [label] replaces the action's name. */
  class Action(val action: noria.model.Action, val actionContext: ActionContext, val label: String? = null) : MenuItem()

  /** A submenu. */
  class Group(val title: String, vararg val items: MenuItem) : MenuItem()

  class CheckboxAction(val title: String, val isChecked: () -> Boolean, val onToggle: (Boolean) -> Unit) : MenuItem()

  object Separator : MenuItem()
}

fun ActionMenuItem(action: noria.model.Action, actionContext: ActionContext, label: String? = null): MenuItem.Action =
  MenuItem.Action(action, actionContext, label)

/** Where a context menu opens: at the click point, below the item (keyboard), or where the menu likes. */
sealed class MenuOrigin {
  object Automatic : MenuOrigin()
  object Keyboard : MenuOrigin()
  data class MouseClickPoint(val offset: DpOffset, val size: DpSize? = null) : MenuOrigin()
}

/** The origin of a menu opened by [event] (a press inside the node). */
fun MenuOrigin(event: PointerInputChange, density: Density): MenuOrigin =
  MenuOrigin.MouseClickPoint(with(density) { DpOffset(event.position.x.toDp(), event.position.y.toDp()) })

fun MenuOrigin?.toPopupPosition(): PopupPosition = when (this) {
  is MenuOrigin.MouseClickPoint -> PopupPosition(offset = offset)
  else -> PopupPosition()
}

/** Calls [onContextMenu] with the press that asks for a context menu (a right click) and consumes it. */
fun Modifier.contextMenuClickableModifier(onContextMenu: (PointerInputChange) -> Unit): Modifier = pointerInput(Unit) {
  awaitPointerEventScope {
    while (true) {
      val event = awaitPointerEvent()
      val change = event.changes.firstOrNull() ?: continue
      // An inner node (a row) that already opened its menu consumed the press; the outer one stays shut.
      if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed && !change.isConsumed) {
        onContextMenu(change)
        change.consume()
      }
    }
  }
}

/** A vertical menu of [items]; hidden and disabled actions are left out or dimmed, groups open to the side. */
@Composable
fun NoriaContext.Menu(items: List<MenuItem>, modifier: Modifier = Modifier) {
  val close = LocalPopupCloser.current
  // As wide as the widest row (rows fill that width), not as wide as the window.
  Column(modifier.width(IntrinsicSize.Max).padding(vertical = 2.dp)) {
    // A separator is drawn only between two shown items, never first, last or twice.
    var pendingSeparator = false
    var shownAny = false
    for (item in items) {
      when (item) {
        is MenuItem.Separator -> pendingSeparator = shownAny
        is MenuItem.Action -> {
          // An action the context does not offer gives way, as on the keyboard, to the one the
          // context offers for its trigger.
          val presented = item.actionContext.present(item.action)
                          ?: item.action.triggers.firstNotNullOfOrNull { item.actionContext.findAction(it) } ?: continue
          if (pendingSeparator) MenuSeparator()
          pendingSeparator = false; shownAny = true
          MenuRow(item.label ?: presented.name, presented.enabled) {
            close()
            presented.perform()
          }
        }
        is MenuItem.CheckboxAction -> {
          val checked = item.isChecked()
          if (pendingSeparator) MenuSeparator()
          pendingSeparator = false; shownAny = true
          MenuRow((if (checked) "✓ " else "    ") + item.title, true) {
            item.onToggle(!item.isChecked())
          }
        }
        is MenuItem.Group -> {
          if (pendingSeparator) MenuSeparator()
          pendingSeparator = false; shownAny = true
          MenuGroupRow(item)
        }
      }
    }
    // A menu with no item shown opens no popup.
    if (!shownAny) SideEffect { close() }
  }
}

@Composable
private fun MenuSeparator() {
  Box(Modifier.fillMaxWidth().padding(vertical = 3.dp).height(1.dp).background(Color(0xFFE1E3E8)))
}

@Composable
private fun NoriaContext.MenuGroupRow(group: MenuItem.Group) {
  var open by remember { mutableStateOf(false) }
  var bounds by remember { mutableStateOf<Rect?>(null) }
  val closeAll = LocalPopupCloser.current
  Box(Modifier.fillMaxWidth().onGloballyPositioned { bounds = it.boundsInWindow() }) {
    MenuRow(group.title + "  ▸", true) { open = !open }
    if (open) {
      PopupBody(
        anchor = { bounds?.let { Rect(it.right, it.top - it.height, it.right, it.top) } },
        position = PopupPosition(),
        focusable = true,
        minWidth = null,
        // A click outside or Escape closes only the submenu; running one of its items closes all.
        close = { open = false },
      ) {
        CompositionLocalProvider(LocalPopupCloser provides { open = false; closeAll() }) {
          Menu(group.items.toList())
        }
      }
    }
  }
}

@Composable
private fun MenuRow(text: String, enabled: Boolean, onClick: () -> Unit) {
  var hovered by remember { mutableStateOf(false) }
  Row(
    Modifier
      .fillMaxWidth()
      .background(if (hovered && enabled) Color(0xFFD4E2FF) else Color.Transparent, RoundedCornerShape(4.dp))
      .pointerInput(enabled) {
        awaitPointerEventScope {
          while (true) {
            val event = awaitPointerEvent()
            when (event.type) {
              PointerEventType.Enter -> hovered = true
              PointerEventType.Exit -> hovered = false
              PointerEventType.Release -> if (enabled) {
                event.changes.forEach { it.consume() }
                onClick()
              }
            }
          }
        }
      }
      .padding(horizontal = 10.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    BasicText(text, style = TextStyle(color = if (enabled) Color(0xFF1E1F22) else Color(0xFFA8ADBD), fontSize = 13.sp))
    Spacer(Modifier.width(24.dp))
  }
}
