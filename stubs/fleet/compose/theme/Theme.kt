// Stand-in for the host IDE's UI theme layer: theme keys resolved to plain colours and text specs.
package fleet.compose.theme

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.foundation.background
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Thickness
import noria.NoriaContext
import java.util.EnumSet

/** A named theme value; [default] is what the stand-in theme answers. */
class ThemeKey<T>(val name: String, val default: T) {
  override fun toString(): String = "ThemeKey($name)"
}

/** A plain icon key: a name that [fleet.compose.theme.components.Icon] draws as a solid shape. */
data class IconKey(val name: String)

class Theme {
  operator fun <T> get(key: ThemeKey<T>): T = key.default
}

private val defaultTheme = Theme()

fun getTheme(): Theme = defaultTheme

val NoriaContext.theme: Theme
  get() = defaultTheme

enum class Edge { Top, Bottom, Start, End }

/** Draws a border of [borders] thickness on the given edges only. */
fun Modifier.surface(
  borders: Thickness = Thickness.regular,
  borderColor: Color = Color.Gray,
  borderEdges: EnumSet<Edge> = EnumSet.allOf(Edge::class.java),
): Modifier = drawBehind {
  val w = borders.width.toPx()
  if (Edge.Top in borderEdges) drawRect(borderColor, Offset(0f, 0f), size.copy(height = w))
  if (Edge.Bottom in borderEdges) drawRect(borderColor, Offset(0f, size.height - w), size.copy(height = w))
  if (Edge.Start in borderEdges) drawRect(borderColor, Offset(0f, 0f), size.copy(width = w))
  if (Edge.End in borderEdges) drawRect(borderColor, Offset(size.width - w, 0f), size.copy(width = w))
}

fun Modifier.outline(width: Dp, color: Color, shape: Shape): Modifier = border(width, color, shape)

/** Popup look: a shadow, a rounded background and a thin border. */
val defaultPopupModifier: Modifier = Modifier
  .shadow(6.dp, RoundedCornerShape(6.dp))
  .background(Color(0xFFFFFFFF), RoundedCornerShape(6.dp))
  .border(1.dp, Color(0xFFD0D3D9), RoundedCornerShape(6.dp))
  .padding(4.dp)
