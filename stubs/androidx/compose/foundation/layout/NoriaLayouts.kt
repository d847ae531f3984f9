// Stand-in for the host IDE's forked Compose foundation: a Column that stretches its children, and Spacer called with the scope as first argument.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measured
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.layout.VerticalAlignmentLine
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density

@Composable
fun Spacer(scope: Any?, modifier: Modifier) {
  Spacer(modifier)
}

/**
 * A column; with [stretchContent] its children take the column's full width, and children with a
 * weight share the height left by the others.
 */
@Composable
fun Column(modifier: Modifier = Modifier, stretchContent: Boolean, content: @Composable ColumnScope.() -> Unit) {
  if (!stretchContent) {
    Column(modifier, content = content)
    return
  }
  Layout(content = { StretchColumnScope.content() }, modifier = modifier) { measurables, constraints ->
    val width = if (constraints.hasBoundedWidth) constraints.maxWidth else null
    val weights = measurables.map { it.parentData as? Float }
    fun childConstraints(height: Int?) = Constraints(
      minWidth = width ?: 0, maxWidth = width ?: Constraints.Infinity,
      minHeight = height ?: 0, maxHeight = height ?: Constraints.Infinity,
    )
    val fixed = measurables.mapIndexed { i, m -> if (weights[i] == null) m.measure(childConstraints(null)) else null }
    val used = fixed.sumOf { it?.height ?: 0 }
    val totalWeight = weights.sumOf { (it ?: 0f).toDouble() }.toFloat()
    val left = if (constraints.hasBoundedHeight) (constraints.maxHeight - used).coerceAtLeast(0) else 0
    val placeables = measurables.mapIndexed { i, m ->
      fixed[i] ?: m.measure(childConstraints((left * weights[i]!! / totalWeight).toInt()))
    }
    val layoutWidth = width ?: (placeables.maxOfOrNull { it.width } ?: 0)
    val layoutHeight = placeables.sumOf { it.height }.coerceIn(constraints.minHeight, constraints.maxHeight)
    layout(layoutWidth, layoutHeight) {
      var y = 0
      placeables.forEach { it.placeRelative(0, y); y += it.height }
    }
  }
}

private object StretchColumnScope : ColumnScope {
  /**
   * The fill argument is ignored, so a weighted child is always measured at exactly its share of
   * the height. In Compose, fill = false lets it be shorter.
   */
  override fun Modifier.weight(weight: Float, fill: Boolean): Modifier = this.then(WeightData(weight))
  /**
   * Alignment modifiers return the modifier unchanged, so every child is placed at x = 0. In
   * Compose they position the child across the column.
   */
  override fun Modifier.align(alignment: Alignment.Horizontal): Modifier = this
  override fun Modifier.alignBy(alignmentLine: VerticalAlignmentLine): Modifier = this
  override fun Modifier.alignBy(alignmentLineBlock: (Measured) -> Int): Modifier = this
}

private class WeightData(private val weight: Float) : ParentDataModifier {
  override fun Density.modifyParentData(parentData: Any?): Any = weight
}
