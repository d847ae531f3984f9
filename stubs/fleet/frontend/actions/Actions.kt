// Stand-in for the host IDE's frontend actions: data keys, plug-in action registration, supervisor tag.
package fleet.frontend.actions

import fleet.frontend.layout.TabGroup
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.layout.lastFocusedWindowLayoutOrNull
import fleet.frontend.navigation.ContextFile
import fleet.kernel.plugins.ContributionScope
import noria.model.Action
import noria.model.ActionBuilder
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ActionRegistry
import noria.model.ActionTag
import noria.model.DataKey

object FleetDataKeys {
  /** The files an action acts on. */
  val files = DataKey<List<ContextFile>>("files")

  /** The window the action was started in. */
  val window = DataKey<WindowEntity>("window")
}

/** Marks actions that a supervisor (a user watching another's session) may start too. */
val SUPERVISOR_TAG: ActionTag = ActionTag("supervisor")

/**
 * Lets a supervisor run the action. The stand-in host has a single local user, who may run every
 * action, so there is nothing to record.
 */
fun ActionBuilder.allowSupervisor() {
}

/** Registers the plug-in's actions with the host. */
fun ContributionScope.actions(vararg action: Action) {
  action.forEach { ActionRegistry.register(it) }
}

/** Action ids whose use the host reports to its statistics (the stand-in host sends none). */
object ReportedActionIds {
  val sources: MutableList<() -> List<ActionId>> = ArrayList()
}

/** Lets the user bind keys to [id]. */
fun ContributionScope.registerKeyBoundableAction(id: ActionId) {
  ActionRegistry.registerKeyBoundable(id)
}

fun ContributionScope.reportedActions(ids: List<ActionId>) {
  reportedActions { ids }
}

fun ContributionScope.reportedActions(ids: () -> List<ActionId>) {
  synchronized(ReportedActionIds) { ReportedActionIds.sources.add(ids) }
}

/** The window of the action: the one it names, else the last focused one. */
val ActionContext.windowEntity: WindowEntity
  get() = this[FleetDataKeys.window] ?: lastFocusedWindow()

/** The tab group an opened file goes to: the last focused one of the window. */
val ActionContext.tabGroup: TabGroup?
  get() = lastFocusedWindowLayoutOrNull()?.lastFocusedTabGroup
