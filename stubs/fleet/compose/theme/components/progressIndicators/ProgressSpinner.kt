// Stand-in for the host IDE's progress indicator: a small rotating arc.
package fleet.compose.theme.components.progressIndicators

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import noria.NoriaContext

@Composable
fun NoriaContext.ProgressSpinner(color: Color = Color.Gray, modifier: Modifier = Modifier) {
  val transition = rememberInfiniteTransition()
  val angle by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart))
  Canvas(modifier.size(14.dp)) {
    drawArc(color, angle, 270f, useCenter = false, style = Stroke(width = 2.dp.toPx()))
  }
}
