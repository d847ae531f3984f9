/*
 * Handles a pointer press by storing a PressMenuOrigin for that press in the shared menu-origin
 * cell, so a later menu opens at the press point, converted with the given density.
 */
package fleet.frontend.filetree

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import fleet.compose.theme.components.MenuOrigin
import noria.StateCell

internal class ContextMenuPressHandler(
  private val menuOriginState: StateCell<MenuOrigin?>,
  private val density: Density,
) : (PointerInputChange) -> Unit {
  override fun invoke(press: PointerInputChange) {
    menuOriginState.update(PressMenuOrigin(density, press))
  }
}
