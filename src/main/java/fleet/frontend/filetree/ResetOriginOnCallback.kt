/*
 * Action callback that sets the shared menu origin to automatic placement each time the action is
 * performed.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin
import noria.StateCell
import noria.model.PerformScope

internal class ResetOriginOnCallback(
  private val menuOriginState: StateCell<MenuOrigin?>,
) : (PerformScope) -> Unit {

  override fun invoke(scope: PerformScope) {
    menuOriginState.update(AutomaticOrigin)
  }
}
