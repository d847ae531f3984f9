// Stand-in for the host IDE's action model (noria.model): actions, their builder, presentation and performing.
package noria.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

data class ActionId(val id: String)

data class ActionPresentation(val text: String)

data class ActionTag(val name: String) {
  companion object {
    fun partition(name: String, noria: Boolean): ActionTag = ActionTag(if (noria) "noria.partition.$name" else "partition.$name")
  }
}

enum class Propagate { CONTINUE, STOP }

enum class PopupDirection { LeftToRight, RightToLeft }

enum class PopupFocusPolicy { Default, CloseOnUnfocus }

enum class FleetActionIds(rawActionId: String) {
  AddFolderToWorkspace("add-folder-to-workspace"),
  ;

  val id: ActionId = ActionId(rawActionId)
}

/** Where actions run: the UI thread, outliving the composition that started them. */
val actionCoroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** An action available in a context, as menus, buttons and keys show and perform it. */
class PresentedAction(
  val action: Action,
  val name: String,
  val enabled: Boolean,
  val context: ActionContext,
  private val performer: ((ActionContext) -> Propagate)?,
) {
  val aliases: List<String> get() = action.aliases

  /** Performs the action; CONTINUE if it is disabled or passed the request on. A failure is printed and ends the search. */
  fun perform(): Propagate {
    val performer = performer?.takeIf { enabled } ?: return Propagate.CONTINUE
    return try {
      performer(context)
    }
    catch (e: Exception) {
      System.err.println("Action ${action.identifier.id} failed: $e")
      e.printStackTrace()
      Propagate.STOP
    }
  }
}

/**
 * An action: an id, the triggers it answers, and what it does. The plain constructor gives an
 * action that is available when every [requirements] key is in the context; [buildAction] gives
 * one whose availability, name and callback its builder works out per context.
 */
open class Action(
  val identifier: ActionId,
  val requirements: Set<DataKey<*>> = emptySet(),
  val presentation: ActionPresentation = ActionPresentation(identifier.id),
  open val triggers: Set<CommonTrigger> = emptySet(),
  val perform: CoroutineScope.(ActionContext) -> Propagate,
) {
  open val title: String get() = presentation.text
  open val tags: Set<ActionTag> get() = emptySet()
  open val aliases: List<String> get() = emptyList()

  /** This action as available in [context], or null when it is not. */
  open fun present(context: ActionContext): PresentedAction? {
    if (requirements.any { !context.contains(it) }) return null
    return PresentedAction(this, title, true, context) { ctx -> actionCoroutineScope.perform(ctx) }
  }

  override fun toString(): String = "Action(${identifier.id})"
}

class Requirement<T> internal constructor(internal val key: DataKey<*>)

/** What a builder returns: the action's callback, or a presenter deciding it per context. */
sealed class Presenter {
  internal class Callback(val callback: PerformScope.() -> Unit) : Presenter()
  internal class Dynamic(val present: PresenterScope.() -> Unit) : Presenter()
}

class PerformScope internal constructor(
  val coroutineScope: CoroutineScope,
  val __internalActionContext: ActionContext,
) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(requirement: Requirement<T>): T = __internalActionContext[requirement.key] as T
}

class PresenterScope internal constructor(private val context: ActionContext, title: String) {
  @set:JvmName("assignName")
  var name: String = title
  @set:JvmName("assignAliases")
  var aliases: List<String> = emptyList()
  internal var hidden = false
  internal var enabled = true
  internal var callback: (PerformScope.() -> Unit)? = null

  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(requirement: Requirement<T>): T = context[requirement.key] as T

  fun callback(f: PerformScope.() -> Unit) {
    callback = f
  }

  fun setHidden(hidden: Boolean) {
    this.hidden = hidden
  }

  fun setName(name: String) {
    this.name = name
  }

  fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
  }
}

/** Receiver of an action builder; run once to learn the shortcuts, then per context to present it. */
class ActionBuilder internal constructor(private val context: ActionContext?) {
  internal val shortcuts = linkedSetOf<CommonTrigger>()
  internal val tagSet = linkedSetOf<ActionTag>()
  internal val aliasList = mutableListOf<String>()
  internal var missingRequirement = false

  fun shortcut(trigger: CommonTrigger) {
    shortcuts.add(trigger)
  }

  fun tags(vararg tags: ActionTag) {
    tagSet.addAll(tags)
  }

  fun nameAliases(vararg aliases: String) {
    aliasList.addAll(aliases)
  }

  fun <T> required(key: DataKey<T>): Requirement<T> {
    if (context != null && !context.contains(key)) missingRequirement = true
    return Requirement(key)
  }

  fun <T> optional(key: DataKey<T>): Requirement<T?> = Requirement(key)

  fun callback(f: PerformScope.() -> Unit): Presenter = Presenter.Callback(f)

  fun dynamic(f: PresenterScope.() -> Unit): Presenter = Presenter.Dynamic(f)
}

private class BuiltAction(
  identifier: ActionId,
  override val title: String,
  private val builder: ActionBuilder.() -> Presenter,
) : Action(identifier, presentation = ActionPresentation(title), perform = { Propagate.CONTINUE }) {
  private val probe = ActionBuilder(null).also { it.builder() }
  override val triggers: Set<CommonTrigger> = probe.shortcuts
  override val tags: Set<ActionTag> = probe.tagSet
  override val aliases: List<String> = probe.aliasList

  override fun present(context: ActionContext): PresentedAction? {
    val actionBuilder = ActionBuilder(context)
    val presenter = actionBuilder.builder()
    if (actionBuilder.missingRequirement) return null
    return when (presenter) {
      is Presenter.Callback -> PresentedAction(this, title, true, context) { ctx -> runCallback(presenter.callback, ctx) }
      is Presenter.Dynamic -> {
        val scope = PresenterScope(context, title).apply(presenter.present)
        if (scope.hidden) return null
        val callback = scope.callback
        PresentedAction(this, scope.name, scope.enabled && callback != null, context,
                        callback?.let { f -> { ctx -> runCallback(f, ctx) } })
      }
    }
  }

  private fun runCallback(callback: PerformScope.() -> Unit, context: ActionContext): Propagate {
    PerformScope(actionCoroutineScope, context).callback()
    return Propagate.STOP
  }
}

fun buildAction(id: ActionId, title: String, builder: ActionBuilder.() -> Presenter): Action = BuiltAction(id, title, builder)

/** An action body that runs [body] in a coroutine and stops the search for other actions. */
fun sagaAction(body: suspend CoroutineScope.(ActionContext) -> Unit): CoroutineScope.(ActionContext) -> Propagate = { context ->
  launch { body(context) }
  Propagate.STOP
}

/** Actions the plug-ins registered; found after the context actions. */
object ActionRegistry {
  private val registered = mutableListOf<Action>()
  private val keyBoundable = linkedSetOf<ActionId>()

  @Synchronized
  fun register(vararg actions: Action) {
    registered.addAll(actions)
  }

  @Synchronized
  fun registerKeyBoundable(id: ActionId) {
    keyBoundable.add(id)
  }

  val actions: List<Action> @Synchronized get() = registered.toList()
  val keyBoundableIds: Set<ActionId> @Synchronized get() = keyBoundable.toSet()
}

/** Context actions first, then the registered ones. */
fun ActionContext.candidateActions(): List<Action> = actions + ActionRegistry.actions

/** The first available action answering [trigger], as presented in this context. */
fun ActionContext.findAction(trigger: CommonTrigger): PresentedAction? =
  candidateActions().asSequence().filter { trigger in it.triggers }.mapNotNull { it.present(this) }.firstOrNull { it.enabled }

/** The first available action with [id], as presented in this context. */
fun ActionContext.findAction(id: ActionId): PresentedAction? =
  candidateActions().asSequence().filter { it.identifier == id }.mapNotNull { it.present(this) }.firstOrNull()

/** [action] as presented in this context, or null when not available. */
fun ActionContext.present(action: Action): PresentedAction? = action.present(this)

private fun ActionContext.performFirst(candidates: Sequence<Action>): Propagate {
  for (action in candidates) {
    val presented = action.present(this) ?: continue
    if (presented.perform() == Propagate.STOP) return Propagate.STOP
  }
  return Propagate.CONTINUE
}

/** Performs the actions answering [trigger] in turn until one stops the search. */
fun ActionContext.performAction(trigger: CommonTrigger): Propagate =
  performFirst(candidateActions().asSequence().filter { trigger in it.triggers })

/** Performs the actions with [id] in turn until one stops the search. */
fun ActionContext.performAction(id: ActionId): Propagate =
  performFirst(candidateActions().asSequence().filter { it.identifier == id })
