/*
 * Zero-argument action that resets the shared menu origin cell to null through MenuOriginCleared.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin
import noria.StateCell

internal class ClearMenuOriginAction(private val menuOriginState: StateCell<MenuOrigin?>) : () -> Unit {
  override fun invoke() {
    menuOriginState.update(MenuOriginCleared)
  }
}
