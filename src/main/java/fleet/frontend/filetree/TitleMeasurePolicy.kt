/*
 * Works with TitlePlacement, which puts the last child at the origin. The measure step picks the
 * layout's height from the first child and takes its width from the last child. The first child is
 * measured but never placed, so it only provides the size.
 */
package fleet.frontend.filetree

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight

// The first child defines the height, the last child is laid out at exactly that height.
internal object TitleMeasurePolicy : (MeasureScope, List<Measurable>, Constraints) -> MeasureResult {
  override fun invoke(measureScope: MeasureScope, measurables: List<Measurable>, constraints: Constraints): MeasureResult {
    // Constraints() leaves the first child unbounded, and its height is then clamped to the
    // parent's limits: 40 px against maxHeight 30 gives 30. first() throws on an empty list, so at
    // least one child is required.
    val height = constraints.constrainHeight(measurables.first().measure(Constraints()).height)
    val placeableTitle = measurables.last()
      .measure(constraints.copy(minHeight = height, maxHeight = height))
    return measureScope.layout(placeableTitle.width, height, placementBlock = TitlePlacement(placeableTitle))
  }
}
