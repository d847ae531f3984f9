/*
 * Places the measured title at the layout's top-left corner. place is a PlacementScope extension,
 * which is why the with block is needed.
 */
package fleet.frontend.filetree

import androidx.compose.ui.layout.Placeable

internal class TitlePlacement(private val placeableTitle: Placeable) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(placementScope: Placeable.PlacementScope) {
    with(placementScope) {
      placeableTitle.place(0, 0)
    }
  }
}
