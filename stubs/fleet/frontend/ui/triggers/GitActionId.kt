// Stand-in for the host IDE's Git action ids (no Git in the stand-in host).
package fleet.frontend.ui.triggers

import noria.model.ActionId

enum class GitActionId(val id: ActionId) {
  GitClone(ActionId("git.clone")),
}
