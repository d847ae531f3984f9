// Stand-in for the host IDE's path tooltips: a tooltip with a file's path shown while hovering content.
package fleet.frontend.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.frontend.fsd.TooltipData
import noria.ClosureContext
import noria.NoriaContext

/** Shows the path [tooltip] gives while the pointer rests on [content]; no tooltip when it is null. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NoriaContext.withPathTooltip(tooltip: ((ClosureContext) -> TooltipData?)?, content: @Composable NoriaContext.() -> Unit) {
  if (tooltip == null) {
    content()
    return
  }
  val context = this
  TooltipArea(
    tooltip = {
      val data = tooltip(ClosureContext) ?: return@TooltipArea
      Box(Modifier.background(Color(0xFFF7F7F7)).border(1.dp, Color(0xFFB0B0B0)).padding(6.dp)) {
        BasicText(data.text, style = TextStyle(fontSize = 12.sp))
      }
    },
    delayMillis = 600,
  ) {
    context.content()
  }
}
