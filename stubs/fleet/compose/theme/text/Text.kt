// Stand-in for the host IDE's text styles: a text spec (size, weight, style) and paragraph styles.
package fleet.compose.theme.text

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

data class TextSpec(
  val fontSize: TextUnit,
  val fontWeight: FontWeight = FontWeight.Normal,
  val fontStyle: FontStyle = FontStyle.Normal,
) {
  fun toTextStyle(): TextStyle = TextStyle(fontSize = fontSize, fontWeight = fontWeight, fontStyle = fontStyle)
}

/** One line (ellipsised) or wrapping text. */
class NoriaParagraphStyle private constructor(val maxLines: Int) {
  companion object {
    val oneLine = NoriaParagraphStyle(1)
    val multiline = NoriaParagraphStyle(Int.MAX_VALUE)
  }
}
