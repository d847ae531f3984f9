/*
 * Measures a column whose height is its first child's natural height, clamped to the incoming
 * constraints, plus 12dp, and whose width is the smallest the constraints allow;
 * EmptyPlacementBlock then places nothing.
 */
package fleet.frontend.filetree

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

// Reserves the first child's height plus a 12dp gap, but places nothing.
internal object ColumnMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Needs at least one child, since first() throws on an empty list; measuring with empty
        // Constraints() lets the child report its unbounded height.
        val buttonHeight = measurables.first().measure(
            Constraints()
        ).height
        val height = constraints.constrainHeight(buttonHeight)
        val width = constraints.constrainWidth(0)
        // With a 40px child, no height bound and density 2, the result is 40 + 24 = 64px.
        return layout(width,
                      height + 12.dp.roundToPx(),
                      placementBlock = EmptyPlacementBlock
        )
    }
}
