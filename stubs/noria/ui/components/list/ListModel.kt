// Stand-in for the host IDE's list component: list model, cursor, and a list view over Compose.
package noria.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.itemCellColors
import noria.ClosureContext
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.CommonTrigger
import noria.model.DataKey
import noria.model.Propagate
import noria.model.components.TreePath
import noria.ui.core.contextActions

/** One element of a list: its key and its item. */
class ListEntry<T>(val key: Any, val item: T)

/** A readable value; reading it in a composition observes what it reads. */
class ListIndex(private val compute: () -> Map<Any, Int>) {
  fun read(): Map<Any, Int> = compute()
}

/**
 * The model of a list: its entries (recomputed on read) and the key of the entry under the cursor.
 */
class ListModel<T>(
  private val entries: () -> List<ListEntry<T>>,
  private val cursor: MutableState<*>,
  internal val listAction: (T) -> Unit = {},
  internal val renderItem: (@Composable NoriaContext.(T, ItemOpts) -> Unit)? = null,
  internal val options: ListViewOptions = ListViewOptions(),
) {
  fun entries(): List<ListEntry<T>> = entries.invoke()

  /** Entry key to position. */
  val index: ListIndex = ListIndex { entries().withIndex().associate { it.value.key to it.index } }

  fun nth(context: ClosureContext, i: Int): ListEntry<T> = entries()[i]

  val cursorKey: Any? get() = cursor.value

  @Suppress("UNCHECKED_CAST")
  internal fun setCursorKey(key: Any?) {
    (cursor as MutableState<Any?>).value = key
  }
}

/** The item under the list's cursor, or null. */
fun <T> listCursor(listModel: ListModel<T>): T? {
  val key = listModel.cursorKey ?: return null
  return listModel.entries().firstOrNull { it.key == key }?.item
}

/** Moves the cursor onto the entry keyed by [path]. */
fun ListModel<*>.moveCursor(actionContext: ActionContext, path: TreePath) {
  if (entries().any { it.key == path }) setCursorKey(path)
}

fun ListModel<*>.moveCursorBy(delta: Int) {
  val all = entries()
  if (all.isEmpty()) return
  val current = all.indexOfFirst { it.key == cursorKey }
  val next = if (current < 0) (if (delta > 0) 0 else all.lastIndex) else (current + delta).coerceIn(0, all.lastIndex)
  setCursorKey(all[next].key)
}

object ListDataKeys {
  val listModel: DataKey<ListModel<*>> = DataKey("listModel")
}

enum class ListSelectionActionId(val id: ActionId) {
  Confirm(ActionId("list.confirm")),
  Up(ActionId("list.up")),
  Down(ActionId("list.down")),
}

class ListViewOptions(
  val selectFirstElementByDefault: Boolean = false,
  val speedSearch: Boolean = false,
  val cellSpacing: Dp = 0.dp,
)

/** Speed search (type to find) settings of a list or tree. */
sealed class SpeedSearchOptions {
  class Default : SpeedSearchOptions()
}

val defaultListCellHeight: Dp = 24.dp

fun defaultListItemSpacing(): Dp = 2.dp

/**
 * A list model over [items]; [listAction] runs for the item confirmed by Enter or a double click,
 * [renderItem] draws a row.
 */
@Composable
fun <T> NoriaContext.listModel(
  items: List<T>,
  options: ListViewOptions = ListViewOptions(),
  listAction: (T) -> Unit = {},
  renderItem: @Composable NoriaContext.(T, ItemOpts) -> Unit,
): ListModel<T> {
  val cursor = remember(items) {
    mutableStateOf<Any?>(if (options.selectFirstElementByDefault) items.firstOrNull() else null)
  }
  return remember(items, cursor) {
    ListModel({ items.map { ListEntry(it as Any, it) } }, cursor, listAction, renderItem, options)
  }
}

private class ListRowOpts(
  override val isCursor: Boolean,
  override val isSelected: Boolean,
  override val isFocused: Boolean,
  override val emphasized: Boolean = false,
) : ItemOpts

/**
 * Draws [model]'s entries; a click moves the cursor, a double click or Enter runs the list action,
 * Up/Down move the cursor.
 */
@Composable
fun <T> NoriaContext.listView(model: ListModel<T>, modifier: Modifier = Modifier, focusable: Boolean = true) {
  val entries = model.entries()
  val state = rememberLazyListState()
  val cursorIndex = entries.indexOfFirst { it.key == model.cursorKey }
  LaunchedEffect(cursorIndex) {
    if (cursorIndex >= 0) state.scrollToItem(cursorIndex)
  }
  val listActions = listOf(
    Action(ListSelectionActionId.Confirm.id, presentation = ActionPresentation("Confirm"), triggers = setOf(CommonTrigger.Confirm)) { _ ->
      val item = listCursor(model)
      if (item != null) { model.listAction(item); Propagate.STOP } else Propagate.CONTINUE
    },
  )
  Box(
    modifier
      .contextActions(listActions)
      .onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
        when (event.key) {
          Key.DirectionUp -> { model.moveCursorBy(-1); true }
          Key.DirectionDown -> { model.moveCursorBy(1); true }
          Key.Enter -> listCursor(model)?.let { model.listAction(it); true } ?: false
          else -> false
        }
      }
      .let { if (focusable) it.focusable() else it }
  ) {
    LazyColumn(Modifier.fillMaxWidth(), state = state) {
      itemsIndexed(entries, key = { _, e -> e.key }) { _, entry ->
        val isCursor = entry.key == model.cursorKey
        val opts = ListRowOpts(isCursor = isCursor, isSelected = isCursor, isFocused = true)
        val colors = itemCellColors(opts)
        Box(
          Modifier
            .fillMaxWidth()
            .padding(vertical = model.options.cellSpacing / 2)
            .heightIn(min = defaultListCellHeight)
            .background(colors.fill, RoundedCornerShape(4.dp))
            .pointerInput(entry.key) {
              var lastPress = 0L
              awaitPointerEventScope {
                while (true) {
                  val event = awaitPointerEvent()
                  if (event.type != PointerEventType.Press || !event.buttons.isPrimaryPressed) continue
                  val now = event.changes.first().uptimeMillis
                  model.setCursorKey(entry.key)
                  if (now - lastPress < 400) model.listAction(entry.item)
                  lastPress = now
                }
              }
            }
            .padding(horizontal = 6.dp),
          contentAlignment = Alignment.CenterStart,
        ) {
          model.renderItem?.invoke(this@listView, entry.item, opts)
        }
      }
    }
  }
}
