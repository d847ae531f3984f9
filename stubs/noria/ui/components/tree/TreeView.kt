// Stand-in for the host IDE's tree component: the tree view (rows, keys, clicks, scrolling) and the row decoration.
package noria.ui.components.tree

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jetbrains.rhizomedb.DbState
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import kotlinx.coroutines.launch
import noria.ClosureContext
import noria.NoriaContext
import noria.model.Propagate
import noria.model.components.TreePath
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator
import noria.ui.core.ScrollState
import noria.ui.core.actionContextCollector
import noria.ui.core.contextActions
import noria.ui.core.focusData
import noria.ui.components.list.ListDataKeys
import noria.ui.components.PopupHost
import noria.ui.events.HandlerScope

/** What a row's decoration needs from the view that draws it. */
internal class TreeRowContext(
  val model: TreeModel<*>,
  val row: TreeRow<*>,
  val depth: Int,
  /** Gives the keyboard focus back to the tree (an inline input in the row was closed by a key). */
  val returnFocus: () -> Unit,
)

internal val LocalTreeRow = compositionLocalOf<TreeRowContext?> { null }

/**
 * Draws [treeModel]: one row per visible node through the node's renderItem. Click moves the cursor
 * (Ctrl/Cmd toggles, Shift extends the selection), a double click or Enter toggles a folder or
 * confirms, Up/Down move, Left/Right collapse/expand, typed letters search by name. [scrollState]'s
 * vertical position, when another party moves it, scrolls the view by the same amount.
 */
@Composable
fun <T> NoriaContext.treeView(
  treeModel: TreeModel<T>,
  modifier: Modifier = Modifier,
  scrollState: MutableState<ScrollState>? = null,
  focusRequester: FocusRequester? = null,
) {
  val rows = treeModel.rows()
  // The paths shown now: a row whose node left the tree is not redrawn with its stale node.
  val livePaths = remember(treeModel) { derivedStateOf { treeModel.rows().mapTo(HashSet()) { it.path } } }
  // Lazy list keys must be unique; a path seen twice (two children with one key) gets its index too.
  val rowKeys = HashSet<TreePath>().let { seen -> rows.mapIndexed { i, row -> if (seen.add(row.path)) row.path else Pair(row.path, i) } }
  val listState = rememberLazyListState()
  val coroutineScope = rememberCoroutineScope()
  val collector = remember { ActionContextCollector() }
  val ownFocus = remember { FocusRequester() }
  val requester = focusRequester ?: ownFocus

  // Asked again over a few frames: the closed input's own focus may be cleared after the first ask.
  val returnFocus = remember(requester) {
    { coroutineScope.launch { repeat(5) { withFrameNanos {}; if (!treeModel.focusedState.value) runCatching { requester.requestFocus() } } }; Unit }
  }

  fun handlerScope(initiator: Initiator) = HandlerScope(actionContextCollector = collector, initiator = initiator)

  // Expanded rows run their node's onExpand once (a folder loads its children when first shown open).
  SideEffect {
    val toNotify = rows.filter { it.expanded && it.item.onExpand != null && treeModel.expandNotified.add(it.path) }
    if (toNotify.isNotEmpty()) {
      val actionContext = collector.collectActionContext()
      toNotify.forEach { it.item.onExpand?.invoke(ClosureContext, actionContext) }
    }
  }

  // Database changes reach the rows between frames, so the rows and what they draw see one value.
  LaunchedEffect(Unit) { DbState.applyBetweenFrames() }

  // select(..., scroll=) and keyboard moves bring the row into view.
  LaunchedEffect(treeModel) {
    snapshotFlow { treeModel.scrollRequest.value }.collect { path ->
      if (path != null) {
        val index = Snapshot.withoutReadObservation { treeModel.rows() }.indexOfFirst { it.path == path }
        if (index >= 0) {
          val visible = listState.layoutInfo.visibleItemsInfo
          val fullyVisible = visible.size > 2 && index > visible.first().index && index < visible.last().index
          if (!fullyVisible) listState.scrollToItem((index - 3).coerceAtLeast(0))
        }
        treeModel.scrollRequest.value = null
      }
    }
  }

  // Drag scrolling and other parties move the stored position; follow their moves.
  if (scrollState != null) {
    val density = LocalDensity.current
    LaunchedEffect(scrollState) {
      var last = scrollState.value.position.y
      snapshotFlow { scrollState.value.position.y }.collect { y ->
        val delta = with(density) { (y - last).toPx() }
        last = y
        if (delta != 0f) listState.scrollBy(delta)
      }
    }
  }

  fun moveCursor(index: Int, extend: Boolean) {
    val target = rows.getOrNull(index) ?: return
    val previous = treeModel.cursorState.value
    treeModel.cursorState.value = target.path
    if (extend && previous != null) {
      val from = rows.indexOfFirst { it.path == previous }
      val range = if (from <= index) from..index else index..from
      treeModel.selectionState.value = (treeModel.selectionState.value + rows.slice(range).map { it.path }).distinct()
    }
    else {
      treeModel.selectionState.value = listOf(target.path)
    }
    treeModel.scrollRequest.value = target.path
    treeModel.onCursorChange(target.item, treeModel.focusedState.value)
    treeModel.onSelect(handlerScope(Initiator.Keyboard), treeModel.onTreeSelectionChange())
  }

  fun toggle(row: TreeRow<T>) {
    if (row.item.expandable && row.item.toggleable) treeModel.setExpanded(row.path, !row.expanded)
  }

  fun confirm(row: TreeRow<T>, initiator: Initiator) {
    if (row.item.expandable && row.item.toggleable) {
      toggle(row)
    }
    else {
      val selected = treeModel.onTreeSelectionChange().takeIf { row.item in it } ?: listOf(row.item)
      treeModel.onConfirm(handlerScope(initiator), selected)
    }
  }

  fun search(text: String) {
    treeModel.searchState.value = text
    if (text.isEmpty()) return
    val start = rows.indexOfFirst { it.path == treeModel.cursorState.value }.coerceAtLeast(0)
    val order = rows.indices.map { (start + it) % rows.size }
    val found = order.firstOrNull { rows[it].item.name.contains(text, ignoreCase = true) }
    if (found != null) moveCursor(found, extend = false)
  }

  // Keys typed into an inline editor in a row (new file, rename) bubble up here: they are not the tree's.
  var treeItselfFocused by remember { mutableStateOf(false) }
  val keyModifier = Modifier.onKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown || !treeModel.options.interactive || !treeItselfFocused) return@onKeyEvent false
    val cursorIndex = rows.indexOfFirst { it.path == treeModel.cursorState.value }
    val cursorRow = rows.getOrNull(cursorIndex)
    when (event.key) {
      Key.DirectionUp -> {
        if (!treeModel.options.goToPrevItemOnUpKey) return@onKeyEvent false
        val next = (if (cursorIndex < 0) rows.lastIndex else cursorIndex - 1).let { previousSelectable(rows, it) }
        if (next >= 0) moveCursor(next, event.isShiftPressed)
        true
      }
      Key.DirectionDown -> {
        if (!treeModel.options.goToNextItemOnDownKey) return@onKeyEvent false
        val next = nextSelectable(rows, cursorIndex + 1)
        if (next >= 0) moveCursor(next, event.isShiftPressed)
        true
      }
      Key.DirectionRight -> {
        // With Alt the arrows are the keymap's (compact folder sections, history).
        if (cursorRow == null || event.isAltPressed) return@onKeyEvent false
        if (cursorRow.item.expandable && !cursorRow.expanded) treeModel.setExpanded(cursorRow.path, true)
        else if (cursorRow.expanded) rows.getOrNull(cursorIndex + 1)?.takeIf { it.path.parent == cursorRow.path }
          ?.let { moveCursor(cursorIndex + 1, false) }
        true
      }
      Key.DirectionLeft -> {
        if (cursorRow == null || event.isAltPressed) return@onKeyEvent false
        if (cursorRow.expanded && cursorRow.item.toggleable) treeModel.setExpanded(cursorRow.path, false)
        else {
          val parentIndex = rows.indexOfFirst { it.path == cursorRow.path.parent }
          if (parentIndex >= 0 && rows[parentIndex].item.selectable) moveCursor(parentIndex, false)
        }
        true
      }
      Key.Enter, Key.NumPadEnter -> {
        if (cursorRow == null) return@onKeyEvent false
        confirm(cursorRow, Initiator.Keyboard)
        true
      }
      Key.Escape -> {
        if (treeModel.searchState.value.isNotEmpty()) {
          treeModel.cancelSearch()
          true
        }
        else false
      }
      Key.Backspace -> {
        val text = treeModel.searchState.value
        if (text.isEmpty()) false else { search(text.dropLast(1)); true }
      }
      else -> {
        val ch = event.utf16CodePoint
        val plain = !event.isCtrlPressed && !event.isMetaPressed
        // Keys with no character (F2, Home ...) come with CHAR_UNDEFINED (0xFFFF): they are not typing.
        if (plain && treeModel.options.speedSearchOptions != null && ch > 32 && ch != 0xFFFF && !Character.isISOControl(ch)) {
          search(treeModel.searchState.value + ch.toChar())
          true
        }
        else false
      }
    }
  }

  val contentModifier = modifier
    .focusData {
      put(TreeDataKeys.treeModel, treeModel)
      put(ListDataKeys.listModel, treeModel.listModel)
    }
    .actionContextCollector(collector)
    .onFocusChanged { treeModel.focusedState.value = it.hasFocus; treeItselfFocused = it.isFocused }
    .then(keyModifier)
    .focusRequester(requester)
    .focusable()

  // Row context menus and tooltips open in the tree's own popup layer.
  PopupHost { Box(contentModifier) {
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
      itemsIndexed(rows, key = { index, _ -> rowKeys[index] }, contentType = { _, row -> row.item.heightKey }) { index, row ->
        val opts = TreeItemOpts(
          isCursor = treeModel.cursorState.value == row.path,
          isSelected = row.path in treeModel.selectionState.value,
          isFocused = treeModel.focusedState.value,
          isToggleable = row.item.expandable && row.item.toggleable,
          isExpanded = row.expanded,
          matcher = treeModel.matcher,
          depth = row.depth,
        )
        val rowModifier = Modifier
          .fillMaxWidth()
          .padding(vertical = treeModel.options.itemSpacing / 2)
          .pointerInput(row.path, treeModel.options.interactive) {
            awaitPointerEventScope {
              while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                if (event.type != PointerEventType.Press || !treeModel.options.interactive) continue
                val change = event.changes.firstOrNull() ?: continue
                val buttons = event.buttons
                if (buttons.isSecondaryPressed) {
                  // A right click outside the selection moves the cursor onto the row.
                  if (row.item.selectable && row.path !in treeModel.selectionState.value) {
                    treeModel.cursorState.value = row.path
                    treeModel.selectionState.value = listOf(row.path)
                  }
                  continue
                }
                if (!buttons.isPrimaryPressed || change.isConsumed) continue
                runCatching { requester.requestFocus() }
                val now = change.uptimeMillis
                val last = treeModel.lastPress
                val isDouble = last != null && last.first == row.path && now - last.second < 400
                treeModel.lastPress = if (isDouble) null else row.path to now
                if (!row.item.selectable) continue
                val previous = treeModel.cursorState.value
                treeModel.cursorState.value = row.path
                val keys = event.keyboardModifiers
                // A plain press inside a multi-row selection keeps it (so it can be dragged); a
                // release without a drag then narrows it to the row.
                val inSelection = !isDouble && row.path in treeModel.selectionState.value && treeModel.selectionState.value.size > 1
                treeModel.selectionState.value = when {
                  keys.isCtrlPressed || keys.isMetaPressed ->
                    treeModel.selectionState.value.let { if (row.path in it) it - row.path else it + row.path }
                  keys.isShiftPressed && previous != null -> {
                    val from = rows.indexOfFirst { it.path == previous }.coerceAtLeast(0)
                    val range = if (from <= index) from..index else index..from
                    rows.slice(range).map { it.path }
                  }
                  inSelection && !keys.isShiftPressed -> treeModel.selectionState.value
                  else -> listOf(row.path)
                }
                if (inSelection && !keys.isCtrlPressed && !keys.isMetaPressed && !keys.isShiftPressed && waitForUpOrCancellation() != null) {
                  treeModel.selectionState.value = listOf(row.path)
                }
                if (isDouble) {
                  if (!(row.item.expandable && treeModel.options.autoToggleFolderOnSelect)) confirm(row, Initiator.MouseEvent)
                }
                else {
                  treeModel.onCursorChange(row.item, true)
                  treeModel.onSelect(handlerScope(Initiator.MouseEvent), treeModel.onTreeSelectionChange())
                  if (row.item.expandable && treeModel.options.autoToggleFolderOnSelect) toggle(row)
                }
              }
            }
          }
          .let { if (row.item.actions.isEmpty()) it else it.contextActions(row.item.actions) }
        if (row.path in livePaths.value) CompositionLocalProvider(LocalTreeRow provides TreeRowContext(treeModel, row, row.depth, returnFocus)) {
          Box(rowModifier) {
            row.item.renderItem(this@treeView, row.path, opts)
          }
        }
      }
    }
  } }
}

private fun previousSelectable(rows: List<TreeRow<*>>, from: Int): Int {
  var i = from
  while (i >= 0 && !rows[i].item.selectable) i--
  return i
}

private fun nextSelectable(rows: List<TreeRow<*>>, from: Int): Int {
  var i = from
  while (i <= rows.lastIndex && !rows[i].item.selectable) i++
  return if (i <= rows.lastIndex) i else -1
}

fun defaultTreeItemDecorationModifier(): Modifier = Modifier.heightIn(min = defaultTreeItemHeight())

/**
 * The look of one tree row: indent, the expand/collapse toggle, the background and border from
 * [cellColors], then [render]'s content and [rightContent] at the end.
 */
@Composable
fun NoriaContext.TreeItemDecoration(
  treePath: TreePath,
  treeItemOpts: TreeItemOpts,
  cellColors: @Composable (NoriaContext, ItemOpts) -> ItemCellColors,
  modifier: Modifier = defaultTreeItemDecorationModifier(),
  rightContent: (@Composable (NoriaContext) -> Unit)? = null,
  render: @Composable RowScope.(TreePath, TreeItemOpts, ItemCellColors) -> Unit,
) {
  val rowContext = LocalTreeRow.current
  val colors = cellColors(this, treeItemOpts)
  val node = rowContext?.row?.item
  val indent = node?.indent?.invoke(ClosureContext, treeItemOpts.depth) ?: defaultIndent(treeItemOpts.depth)
  val shape = RoundedCornerShape(4.dp)
  Row(
    Modifier
      .fillMaxWidth()
      .padding(start = indent)
      .background(colors.fill, shape)
      .let { if (colors.border == Color.Transparent) it else it.border(1.dp, colors.border, shape) }
      .then(modifier),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    when {
      treeItemOpts.isToggleable -> Box(
        Modifier.size(16.dp).pointerInput(treePath) {
          awaitPointerEventScope {
            while (true) {
              val event = awaitPointerEvent()
              if (event.type == PointerEventType.Press && event.buttons.isPrimaryPressed) {
                event.changes.forEach { it.consume() }
                rowContext?.model?.setExpanded(treePath, !treeItemOpts.isExpanded)
              }
            }
          }
        },
        contentAlignment = Alignment.Center,
      ) {
        BasicText(if (treeItemOpts.isExpanded) "▾" else "▸", style = TextStyle(color = colors.secondaryText, fontSize = 12.sp))
      }
      node != null && !node.expandable -> Spacer(Modifier.width(16.dp))
    }
    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
      render(treePath, treeItemOpts, colors)
    }
    if (rightContent != null) rightContent(this@TreeItemDecoration)
  }
}
