/*
 * Configures the context-menu action by binding it to the show-context-menu trigger; performing it
 * sets the shared menu origin to automatic placement through ResetOriginOnCallback.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin
import noria.StateCell
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter

internal class ContextMenuAction(
  private val menuOriginState: StateCell<MenuOrigin?>,
) : (ActionBuilder) -> Presenter {

  override fun invoke(builder: ActionBuilder): Presenter {
    builder.shortcut(CommonTrigger.ShowContextMenu)
    return builder.callback(ResetOriginOnCallback(menuOriginState))
  }
}
