/*
 * Action-building step that binds the show-context-menu trigger as the shortcut, then returns the
 * presenter from a callback that receives the same menu origin state cell.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin
import noria.StateCell
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter

internal class ShowContextMenuAction(private val menuOriginState: StateCell<MenuOrigin?>) : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    buildAction.shortcut(CommonTrigger.ShowContextMenu)
    return buildAction.callback(ContextMenuAutomaticCallback(menuOriginState))
  }
}
