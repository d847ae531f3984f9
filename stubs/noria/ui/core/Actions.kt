// Stand-in for the host IDE's UI core (noria.ui.core): focus data, context actions and collecting an action context from the layout tree.
package noria.ui.core

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyInputModifierNode
import androidx.compose.ui.input.key.type
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.TraversableNode.Companion.TraverseDescendantsAction
import androidx.compose.ui.node.traverseAncestors
import androidx.compose.ui.node.traverseDescendants
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionKeymap
import noria.model.CommonDataKeys
import noria.model.DataKey
import noria.model.Propagate
import noria.model.performAction
import noria.model.triggersFor

enum class Initiator { MouseEvent, Keyboard, Reactivity }

/** The data a focusData block adds to the action context of everything under it. */
class FocusDataContext internal constructor(private var context: ActionContext) {
  fun <T> put(key: DataKey<T>, value: T?) {
    context = context.put(key, value)
  }

  fun <T> get(key: DataKey<T>): T? = context[key]

  internal fun result(): ActionContext = context
}

/** Collects the action context at the place its modifier stands in the layout tree. */
class ActionContextCollector {
  internal var node: ActionNode? = null

  /** The data and context actions around (and under) the collector's place; empty when not placed. */
  fun collectActionContext(): ActionContext = node?.collect(includeDescendants = true) ?: ActionContext.withDefaults()
}

fun Modifier.focusData(block: FocusDataContext.() -> Unit): Modifier = this then ActionElement(focusData = block)

fun Modifier.actionContextCollector(collector: ActionContextCollector): Modifier = this then ActionElement(collector = collector)

fun Modifier.contextActions(vararg actions: Action): Modifier = contextActions(actions.toList())

fun Modifier.contextActions(actions: List<Action>): Modifier = this then ActionElement(actions = actions)

/** Actions taking precedence over the context actions of everything around and under them. */
fun Modifier.overrideContextActions(actions: List<Action>): Modifier = this then ActionElement(overrides = actions)

fun Modifier.overrideContextActions(action: Action): Modifier = overrideContextActions(listOf(action))

private data class ActionElement(
  val focusData: (FocusDataContext.() -> Unit)? = null,
  val actions: List<Action> = emptyList(),
  val overrides: List<Action> = emptyList(),
  val collector: ActionContextCollector? = null,
) : ModifierNodeElement<ActionNode>() {
  override fun create() = ActionNode(focusData, actions, overrides, collector)

  override fun update(node: ActionNode) {
    node.focusData = focusData
    node.actions = actions
    node.overrides = overrides
    node.setCollector(collector)
  }
}

private object ActionNodeKey

/** The native event last offered to the actions, so the enclosing nodes do not offer it again. */
private var lastOfferedKeyEvent: Any? = null

internal class ActionNode(
  var focusData: (FocusDataContext.() -> Unit)?,
  var actions: List<Action>,
  var overrides: List<Action>,
  private var collector: ActionContextCollector?,
) : Modifier.Node(), TraversableNode, KeyInputModifierNode, FocusEventModifierNode {
  override val traverseKey: Any get() = ActionNodeKey
  private var focusState: FocusState? = null

  fun setCollector(collector: ActionContextCollector?) {
    if (this.collector?.node === this) this.collector?.node = null
    this.collector = collector
    if (isAttached) collector?.node = this
  }

  override fun onAttach() {
    collector?.node = this
  }

  override fun onDetach() {
    if (collector?.node === this) collector?.node = null
  }

  override fun onFocusEvent(focusState: FocusState) {
    this.focusState = focusState
  }

  /**
   * The action context here: data of the enclosing nodes (outermost first), then of the nodes under
   * this one (they refine it, e.g. the cursor row of a focused tree); actions of the innermost first.
   */
  fun collect(includeDescendants: Boolean): ActionContext {
    if (!isAttached) return ActionContext.withDefaults()
    val chain = ArrayDeque<ActionNode>()
    traverseAncestors(ActionNodeKey) { chain.addFirst(it as ActionNode); true }
    chain.addLast(this)
    if (includeDescendants) {
      traverseDescendants(ActionNodeKey) { chain.addLast(it as ActionNode); TraverseDescendantsAction.ContinueTraversal }
    }
    val data = FocusDataContext(ActionContext.withDefaults())
    for (node in chain) {
      val block = node.focusData ?: continue
      try {
        data.block()
      }
      catch (e: Exception) {
        System.err.println("focusData failed: $e")
      }
    }
    val reversed = chain.reversed()
    return data.result().withActions(reversed.flatMap { it.overrides } + reversed.flatMap { it.actions })
  }

  override fun onKeyEvent(event: KeyEvent): Boolean {
    if (event.type != KeyEventType.KeyDown || lastOfferedKeyEvent === event.nativeKeyEvent) return false
    lastOfferedKeyEvent = event.nativeKeyEvent
    val triggers = triggersFor(event)
    val ids = ActionKeymap.idsFor(event)
    if (triggers.isEmpty() && ids.isEmpty()) return false
    val context = collect(includeDescendants = focusState?.isFocused == true)
      .put(CommonDataKeys.initiator, Initiator.Keyboard)
    return triggers.any { performAction(context, it) == Propagate.STOP } ||
           ids.any { performAction(context, it) == Propagate.STOP }
  }

  override fun onPreKeyEvent(event: KeyEvent): Boolean = false
}
