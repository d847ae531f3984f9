// Stand-in for the host IDE's tree component: a tree node, its render options and the row decoration.
package noria.ui.components.tree

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.TextMatcher
import noria.ClosureContext
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionContext
import noria.model.components.TreePath

/**
 * One node of a tree. [children] lists the child nodes (read while rendering, so the tree follows
 * the data it reads); [onExpand] runs when the node is shown expanded for the first time;
 * [renderItem] draws its row.
 */
class TreeItem<T>(
  val key: Any,
  val item: T,
  val heightKey: Int,
  val expandable: Boolean,
  /** Whether the user may collapse and expand it; an expandable node that is not toggleable stays expanded. */
  val toggleable: Boolean,
  val root: Boolean,
  val editing: Boolean,
  val selectable: Boolean,
  val childItem: (ClosureContext, T) -> TreeItem<T>,
  val children: (ClosureContext) -> List<TreeItem<T>>,
  val onExpand: ((ClosureContext, ActionContext) -> Unit)?,
  val name: String,
  val renderItem: @Composable (NoriaContext, TreePath, TreeItemOpts) -> Unit,
  /** Context actions of the row. */
  val actions: List<Action> = emptyList(),
  /** Indent of a row at the given depth (the root is 0). */
  val indent: ((ClosureContext, Int) -> Dp)? = null,
) {
  constructor(
    id: Any,
    item: T,
    expandable: Boolean,
    root: Boolean,
    preview: Boolean,
    selectable: Boolean,
    renderItem: @Composable (NoriaContext, TreePath, TreeItemOpts) -> Unit,
    handleCommand: ((ClosureContext, ActionContext) -> Unit)?,
    name: String,
    actions: List<Action>,
    children: (ClosureContext) -> List<TreeItem<T>>,
  ) : this(
    key = id, item = item, heightKey = 1, expandable = expandable, toggleable = expandable && !root, root = root,
    editing = preview, selectable = selectable, childItem = { _, _ -> error("no child factory") },
    children = children, onExpand = handleCommand, name = name, renderItem = renderItem, actions = actions,
  )

  /** Nodes are rebuilt on each read of the rows: the same key over an equal item is the same node. */
  override fun equals(other: Any?): Boolean = other is TreeItem<*> && key == other.key && item == other.item

  override fun hashCode(): Int = key.hashCode()

  override fun toString(): String = "TreeItem($key, $name)"
}

/** How a row is drawn: its place in the tree, cursor / selection / focus, and drag and drop marks. */
data class TreeItemOpts(
  override val isCursor: Boolean = false,
  override val isSelected: Boolean = false,
  override val isFocused: Boolean = false,
  val isToggleable: Boolean = false,
  val isExpanded: Boolean = false,
  val matcher: TextMatcher? = null,
  val depth: Int = 1,
  override val emphasized: Boolean = false,
  val draggedOut: Boolean = false,
  val dragSource: Boolean = false,
  val target: Boolean = false,
  val hasSelectionAbove: Boolean = false,
  val hasSelectionBelow: Boolean = false,
  val targetInputBottom: Boolean = false,
  val isEditing: Boolean = false,
) : ItemOpts {
  /** A drop lands in this row. */
  val isTargetedByDnd: Boolean get() = targetInputBottom
  /** A drop lands in the root the row belongs to. */
  val isTargetedByDndToRoot: Boolean get() = target
  val isDndSource: Boolean get() = dragSource
}

val defaultTreeXOffsetStep: Dp = 16.dp

fun defaultTreeItemHeight(): Dp = 24.dp

fun defaultTreeItemStartPadding(): Dp = 4.dp

fun defaultTreeItemEndPadding(): Dp = 8.dp

internal fun defaultIndent(depth: Int): Dp = (depth - 1).coerceAtLeast(0) * defaultTreeXOffsetStep
