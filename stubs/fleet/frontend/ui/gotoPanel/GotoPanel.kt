// Stand-in for the host IDE's go-to panel: "Open In" (reveal) actions and Find in Files.
package fleet.frontend.ui.gotoPanel

import fleet.frontend.places.SearchViewKeys
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ActionTag
import noria.model.buildAction
import noria.model.candidateActions

/** Tags actions that show the context file in another program (file manager, browser ...). */
val REVEAL_IN_EXTERNAL_ACTION_TAG: ActionTag = ActionTag("reveal.in.external")

/** Tags actions that show the context file in another view of the IDE. */
val REVEAL_IN_INTERNAL_ACTION_TAG: ActionTag = ActionTag("reveal.in.internal")

/** A reveal action as the "Open In" group lists it. */
data class RevealInAction(val action: Action, val external: Boolean, val label: String)

/** The reveal actions available in this context, internal ones first. */
fun ActionContext.collectRevealInActions(): List<RevealInAction> =
  candidateActions().mapNotNull { action ->
    val external = REVEAL_IN_EXTERNAL_ACTION_TAG in action.tags
    if (!external && REVEAL_IN_INTERNAL_ACTION_TAG !in action.tags) return@mapNotNull null
    val presented = action.present(this)?.takeIf { it.enabled } ?: return@mapNotNull null
    RevealInAction(action, external, presented.name.removePrefix("Open in ").removePrefix("Open In "))
  }.sortedBy { it.external }

/** Find in Files, limited to the folder in [SearchViewKeys.path]: the stand-in host has no search view and prints the request. */
val findInFilesAction: Action = buildAction(ActionId("find-in-files"), "Find in Files\u2026") {
  val path = required(SearchViewKeys.path)
  callback {
    println("[search] find in files under '${getValue(path)}'")
  }
}
