/*
 * When performed, replaces the stored menu origin with the automatic one via AutomaticMenuOrigin,
 * discarding any origin a press recorded.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin
import noria.StateCell
import noria.model.PerformScope

internal class ContextMenuAutomaticCallback(
  private val menuOriginState: StateCell<MenuOrigin?>,
) : (PerformScope) -> Unit {
  override fun invoke(thisCallback: PerformScope) {
    menuOriginState.update(AutomaticMenuOrigin)
  }
}
