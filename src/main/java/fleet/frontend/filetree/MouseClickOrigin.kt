/*
 * Update function that replaces any previous menu origin with the click point of a pointer press.
 */
package fleet.frontend.filetree

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.components.MenuOrigin

internal class MouseClickOrigin(
  private val density: Density,
  private val press: PointerInputChange,
) : (MenuOrigin?) -> MenuOrigin {

  override fun invoke(it: MenuOrigin?): MenuOrigin {
    // The press position is in pixels; density converts each axis to dp, so 300 px at density 2
    // becomes 150 dp.
    val offset = with(density) { DpOffset(press.position.x.toDp(), press.position.y.toDp()) }
    return MenuOrigin.MouseClickPoint(offset)
  }
}
