// Stand-in for the host IDE's views: the viewType DSL, the views it opens, and navigation into them.
package fleet.frontend.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.exists
import fleet.compose.theme.IconKey
import fleet.frontend.layout.HostFocus
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.Tab
import fleet.frontend.layout.ToolPosition
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.KSerializer
import noria.NoriaContext
import noria.model.ActionId

/** The actions that lead to a view's default location. */
class ViewActionTriggers {
  val actionIds = mutableListOf<ActionId>()

  fun trigger(id: ActionId) {
    actionIds.add(id)
  }
}

class DefaultLocationBuilder<L> {
  val jumpActions = ViewActionTriggers()
  val newActions = ViewActionTriggers()
  internal var location: (() -> L)? = null

  /** Actions that go to an open view of this type (or open one). */
  fun defineJumpAction(block: ViewActionTriggers.() -> Unit) {
    jumpActions.block()
  }

  /** Actions that open a new view of this type. */
  fun defineNewAction(block: ViewActionTriggers.() -> Unit) {
    newActions.block()
  }

  fun DefaultLocation(location: () -> L) {
    this.location = location
  }
}

/** A kind of view contributed by a plug-in. */
class ViewType<L>(val id: ViewTypeId<L>, val serializer: KSerializer<L>, val pluginScope: PluginScope) {
  var displayName: String = id.id
  var icon: IconKey? = null
  var defaultPosition: ToolPosition = ToolPosition.LeftPanel
  var navigationPolicy: ViewNavigationPolicy = ViewNavigationPolicy.NAVIGATE_IT_EXISTING_TAB_IN_ANY_TAB_GROUPS
  val defaults = DefaultLocationBuilder<L>()
  internal var open: (suspend ViewOpenScope<L>.(L) -> Unit)? = null

  fun defaultLocation(block: DefaultLocationBuilder<L>.() -> Unit) {
    defaults.block()
  }

  /** How a view of this type is opened at a location; the body creates it with [ViewOpenScope.View]. */
  fun Open(open: suspend ViewOpenScope<L>.(L) -> Unit) {
    this.open = open
  }

  val defaultLocation: L? get() = defaults.location?.invoke()
}

/** The receiver of a view type's Open body: a coroutine scope that lives as long as the host. */
class ViewOpenScope<L>(scope: CoroutineScope, private val type: ViewType<L>) : CoroutineScope by scope {
  /** Creates the view over [entity]. */
  fun View(entity: Entity, block: ViewBuilder<L>.() -> Unit) {
    val view = ViewBuilder(type, entity).apply(block)
    HostViews.opened.add(view)
  }
}

/** One open view: its entity, how it renders and how it navigates. */
class ViewBuilder<L>(val type: ViewType<L>, val entity: Entity) {
  var sharedLayoutId: SharedLayoutId? = null
  /** Whether the view's state is saved with the workspace. */
  var saveSensitive: Boolean = false
  internal var navigation: ((L) -> Navigation)? = null
  internal var current: (() -> L)? = null
  internal var closesWithTool: Boolean = false
  var renderer: (@Composable NoriaContext.() -> Unit)? = null
    private set

  fun navigationSupport(navigation: (L) -> Navigation) {
    this.navigation = navigation
  }

  fun currentLocation(current: () -> L) {
    this.current = current
  }

  fun Renderer(content: @Composable NoriaContext.() -> Unit) {
    renderer = content
  }

  val currentLocation: L? get() = current?.invoke()

  internal suspend fun navigate(location: L) {
    val navigation = navigation?.invoke(location) ?: return
    coroutineScope {
      with(navigation) { navigate() }
    }
  }
}

/** The view closes when its tool panel is closed. */
fun ViewBuilder<*>.setupToolClosingPolicy() {
  closesWithTool = true
}

/** The view types the plug-ins registered and the views open now. */
object HostViews {
  val types = mutableStateListOf<ViewType<*>>()
  val opened = mutableStateListOf<ViewBuilder<*>>()

  fun type(id: ViewTypeId<*>): ViewType<*>? = types.firstOrNull { it.id == id }

  /** Opens a view of [type] at [location] (its default location when null); Open's coroutines run in [scope]. */
  suspend fun <L> open(type: ViewType<L>, location: L?, scope: CoroutineScope) {
    val open = type.open ?: return
    val at = location ?: type.defaultLocation ?: return
    ViewOpenScope(scope, type).open(at)
  }

  /** Goes to [location] in an open view of its type, opening one first if there is none. */
  @Suppress("UNCHECKED_CAST")
  suspend fun <L> navigate(location: ViewLocation<L>, showOpts: ShowOpts) {
    val type = type(location.viewTypeId) as ViewType<L>? ?: return
    val view = opened.lastOrNull { it.type == type && it.entity.exists() } as ViewBuilder<L>?
    if (view == null) {
      open(type, location.location, type.pluginScope)
    }
    else {
      view.navigate(location.location)
      if (showOpts.requestFocus) {
        HostFocus.editorFocused.value = false
        HostFocus.focusedView.value = view.entity
      }
    }
  }
}

fun <L> ContributionScope.viewType(id: ViewTypeId<L>, serializer: KSerializer<L>, block: ViewType<L>.() -> Unit) {
  HostViews.types.add(ViewType(id, serializer, contributorScope).apply(block))
}

/** The tab of the open view over [entity]. */
fun viewEntity(entity: Entity): Tab? {
  val view = HostViews.opened.lastOrNull { it.entity == entity } ?: return null
  return Tab(view = view.entity, file = null, isFocused = HostFocus.focusedView.value == view.entity, visible = true)
}
