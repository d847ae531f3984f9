/*
 * Pointer-press handler that stores a mouse-click menu origin, built from the press position and
 * the given density, in the shared menu-origin state.
 */
package fleet.frontend.filetree

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import fleet.compose.theme.components.MenuOrigin
import noria.StateCell

internal class MenuOriginOnPress(
  private val menuOriginState: StateCell<MenuOrigin?>,
  private val density: Density,
) : (PointerInputChange) -> Unit {

  override fun invoke(press: PointerInputChange) {
    menuOriginState.update(MouseClickOrigin(density, press))
  }
}
