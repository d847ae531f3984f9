// Stand-in for the host IDE's tree component: the tree model (expansions, cursor, selection, visible rows).
package noria.ui.components.tree

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.TextMatcher
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.model.DataKey
import noria.model.Propagate
import noria.model.components.TreePath
import noria.model.components.TreeState
import noria.stateCell
import noria.ui.components.list.ListEntry
import noria.ui.components.list.ListModel
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.core.FadeOptions
import noria.ui.core.ScrollKind
import noria.ui.events.HandlerScope

/** Behaviour switches of a tree view; every one has the default a plain tree wants. */
class TreeViewOptions(
  /** A single click toggles a folder (otherwise a double click does). */
  val openOnSingleClick: Boolean = false,
  val autoToggleFolderOnSelect: Boolean = openOnSingleClick,
  val preview: Boolean = false,
  val sortTopLevel: Boolean = false,
  val pinTabOnClick: Boolean = false,
  val speedSearchOptions: SpeedSearchOptions? = null,
  /** False while the tree must not take input (e.g. an item is being renamed elsewhere). */
  val interactive: Boolean = true,
  val cellSpacing: Dp = 0.dp,
  val itemSpacing: Dp = cellSpacing,
  val focusSelfOnEscapePress: Boolean = false,
  val focusSelfWhenSelectedItemChanged: Boolean = false,
  val goToPrevItemOnUpKey: Boolean = true,
  val goToNextItemOnDownKey: Boolean = true,
  val updateSelectionOnFocused: Boolean = false,
  val boundaryFadeOptions: FadeOptions? = null,
)

object TreeDataKeys {
  val treeModel: DataKey<TreeModel<*>> = DataKey("treeModel")
}

/** A visible row: the node, its path, its depth (the hidden root is 0) and whether it is expanded. */
class TreeRow<T>(val item: TreeItem<T>, val path: TreePath, val depth: Int, val expanded: Boolean)

/**
 * The model behind a tree view. The root node itself is not shown; its children are the top rows.
 * Expansions live in [state]; cursor and selection are paths of visible rows.
 */
class TreeModel<T> internal constructor(
  root: TreeItem<T>,
  state: StateCell<TreeState>,
) {
  var state: StateCell<TreeState> = state
    internal set

  private val rootState = mutableStateOf(root, referentialEqualityPolicy())
  val root: TreeItem<T> get() = rootState.value

  internal var options: TreeViewOptions = TreeViewOptions()
  internal var initiallyExpanded: (TreeItem<T>, TreePath) -> Boolean = { _, _ -> false }
  internal var onCursorChange: (TreeItem<T>, Boolean) -> Unit = { _, _ -> }
  internal var resolveAncestors: (TreePath) -> TreePath = { it }
  internal var onSelect: HandlerScope.(List<TreeItem<T>>) -> Unit = {}
  internal var onConfirm: HandlerScope.(List<TreeItem<T>>) -> Propagate = { Propagate.CONTINUE }

  internal val cursorState = mutableStateOf<TreePath?>(null)
  internal val selectionState = mutableStateOf<List<TreePath>>(emptyList())
  internal val searchState = mutableStateOf("")
  internal val focusedState = mutableStateOf(false)
  /** A row asked to be scrolled into view (select(..., scroll=), keyboard moves). */
  internal val scrollRequest = mutableStateOf<TreePath?>(null)
  /** Paths whose onExpand already ran while shown expanded. */
  internal val expandNotified = HashSet<TreePath>()
  /** The last primary press on a row (path, time), to tell double clicks. */
  internal var lastPress: Pair<TreePath, Long>? = null

  internal fun setRoot(newRoot: TreeItem<T>) {
    // Not read observably: callers set it during composition, which must not subscribe them to it.
    if (Snapshot.withoutReadObservation { rootState.value } !== newRoot) rootState.value = newRoot
  }

  val rootPath: TreePath get() = TreePath(root.key, null)

  /** The visible rows, depth first; reading it observes the data the nodes read. */
  fun rows(): List<TreeRow<T>> {
    val expansions = state.read().expansions
    val result = ArrayList<TreeRow<T>>()
    fun visit(node: TreeItem<T>, path: TreePath, depth: Int) {
      for (child in node.children(ClosureContext)) {
        val childPath = TreePath(child.key, path)
        val expanded = child.expandable &&
                       (!child.toggleable || childPath in expansions || initiallyExpanded(child, childPath))
        result += TreeRow(child, childPath, depth, expanded)
        if (expanded) visit(child, childPath, depth + 1)
      }
    }
    visit(root, rootPath, 1)
    return result
  }

  /** The rows as a list model (keys are tree paths, items the nodes). */
  val listModel: ListModel<TreeItem<T>> = ListModel(
    entries = { rows().map { ListEntry(it.path, it.item) } },
    cursor = cursorState,
  )

  val matcher: TextMatcher? get() = searchState.value.takeIf { it.isNotEmpty() }?.let { TextMatcher(it) }

  fun isExpanded(path: TreePath): Boolean = path in state.read().expansions

  fun setExpanded(path: TreePath, expanded: Boolean) {
    state.update { st ->
      when {
        expanded && path !in st.expansions -> st.copy(expansions = st.expansions.add(path))
        !expanded && path in st.expansions -> st.copy(expansions = st.expansions.remove(path))
        else -> st
      }
    }
    if (!expanded) expandNotified.remove(path)
  }

  /**
   * Puts the cursor (and the selection) on [path], expanding its ancestors; [isExpandable] also expands it.
   */
  fun select(path: TreePath, isExpandable: Boolean = false, scroll: ScrollKind? = null) {
    val resolved = resolveAncestors(path)
    state.update { st ->
      var expansions = st.expansions
      var p = resolved.parent
      while (p != null && p.parent != null) {
        expansions = expansions.add(p)
        p = p.parent
      }
      if (isExpandable) expansions = expansions.add(resolved)
      st.copy(expansions = expansions, scrollTo = resolved)
    }
    cursorState.value = resolved
    selectionState.value = listOf(resolved)
    scrollRequest.value = resolved
  }

  fun cancelSearch() {
    searchState.value = ""
  }

  internal fun itemAt(path: TreePath?): TreeItem<T>? = path?.let { p -> rows().firstOrNull { it.path == p }?.item }
}

/** The node under the cursor, or null. */
fun <T> TreeModel<T>.treeCursor(): TreeItem<T>? {
  val cursor = cursorState.value ?: return null
  return rows().firstOrNull { it.path == cursor }?.item
}

/** The selected nodes, in row order. */
fun <T> TreeModel<T>.onTreeSelectionChange(): List<TreeItem<T>> {
  val selection = selectionState.value.toSet()
  if (selection.isEmpty()) return emptyList()
  return rows().filter { it.path in selection }.map { it.item }
}

/**
 * A tree model over [root]. [initiallyExpanded] marks nodes shown expanded without a user toggle;
 * [onCursorChange] hears each cursor move made by the user (with whether the tree has focus);
 * [resolveAncestors] maps a path to select onto the path of the node in the current tree;
 * [onSelect] hears each selection change made by the user; [onConfirm] runs on Enter or double
 * click on non-folders.
 */
@Composable
fun <T> NoriaContext.treeModel(
  root: TreeItem<T>,
  options: TreeViewOptions = TreeViewOptions(),
  state: StateCell<TreeState>? = null,
  initiallyExpanded: (TreeItem<T>, TreePath) -> Boolean = { _, _ -> false },
  onCursorChange: (TreeItem<T>, Boolean) -> Unit = { _, _ -> },
  resolveAncestors: (TreePath) -> TreePath = { it },
  onSelect: HandlerScope.(List<TreeItem<T>>) -> Unit = {},
  onConfirm: HandlerScope.(List<TreeItem<T>>) -> Propagate = { Propagate.CONTINUE },
): TreeModel<T> {
  val model = remember(root.key) { TreeModel(root, state ?: stateCell(TreeState())) }
  if (state != null) model.state = state
  model.setRoot(root)
  model.options = options
  model.initiallyExpanded = initiallyExpanded
  model.onCursorChange = onCursorChange
  model.resolveAncestors = resolveAncestors
  model.onSelect = onSelect
  model.onConfirm = onConfirm
  return model
}

/** Calls [onChange] with the node under the cursor each time the cursor moves to another node. */
@Composable
fun <T> NoriaContext.onTreeCursorChange(treeModel: TreeModel<T>, onChange: suspend (T?) -> Unit) {
  val current = rememberUpdatedState(onChange)
  LaunchedEffect(treeModel) {
    snapshotFlow { treeModel.cursorState.value }
      .distinctUntilChanged()
      .map { treeModel.itemAt(it)?.item }
      .collect { current.value(it) }
  }
}
