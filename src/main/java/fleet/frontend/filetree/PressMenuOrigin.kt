/*
 * Builds a mouse-click menu origin at the press position, converting its pixel x and y to Dp with
 * the captured density; the previous origin passed in is ignored.
 */
package fleet.frontend.filetree

import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import fleet.compose.theme.components.MenuOrigin

internal class PressMenuOrigin(
  private val density: Density,
  private val press: PointerInputChange,
) : (MenuOrigin?) -> MenuOrigin {
  override fun invoke(origin: MenuOrigin?): MenuOrigin {
    return MenuOrigin.MouseClickPoint(
      with(density) {
        DpOffset(press.position.x.toDp(), press.position.y.toDp())
      },
      null,
    )
  }
}
