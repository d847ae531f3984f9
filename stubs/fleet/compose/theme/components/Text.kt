// Stand-in for the host IDE's text components: UiText, highlighted names, themed annotated strings.
package fleet.compose.theme.components

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.text.NoriaTextDecoration
import fleet.compose.theme.Theme
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import noria.NoriaContext

/** Text in the theme's text style ([style] or [textStyle]), one line unless [paragraphStyle] says otherwise. */
@Composable
fun NoriaContext.UiText(
  text: String,
  color: Color? = null,
  style: ThemeKey<TextSpec>? = null,
  textStyle: ThemeKey<TextSpec>? = null,
  paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
  modifier: Modifier = Modifier,
) {
  UiText(AnnotatedString(text), color, style, textStyle, paragraphStyle, modifier)
}

@Composable
fun NoriaContext.UiText(
  text: AnnotatedString,
  color: Color? = null,
  style: ThemeKey<TextSpec>? = null,
  textStyle: ThemeKey<TextSpec>? = null,
  paragraphStyle: NoriaParagraphStyle = NoriaParagraphStyle.oneLine,
  modifier: Modifier = Modifier,
) {
  val spec = getTheme()[style ?: textStyle ?: TextStyleKeys.default]
  val underline = text.getStringAnnotations(UNDERLINE, 0, text.length).firstOrNull()?.let { Color(it.item.toInt()) }
  BasicText(
    text,
    if (underline == null) modifier
    else modifier.drawBehind { drawLine(underline, Offset(0f, size.height - 1), Offset(size.width, size.height - 1), 2.dp.toPx()) },
    style = spec.toTextStyle().copy(color = color ?: getTheme()[ThemeKeys.textPrimary]),
    overflow = if (paragraphStyle.maxLines == 1) TextOverflow.Ellipsis else TextOverflow.Clip,
    softWrap = paragraphStyle.maxLines != 1,
    maxLines = paragraphStyle.maxLines,
  )
}

/** What speed search typed: name parts matching it are highlighted. */
class TextMatcher(val pattern: String) {
  fun matchedRange(text: String): IntRange? {
    val start = text.indexOf(pattern, ignoreCase = true)
    return if (start < 0 || pattern.isEmpty()) null else start until start + pattern.length
  }
}

private const val UNDERLINE = "underline"

/** [text] in [color] and [textStyle]; the part [matcher] matches is emphasised, [textDecoration] underlines it all. */
fun buildStringWithMatcher(
  text: String,
  matcher: TextMatcher?,
  textStyle: ThemeKey<TextSpec> = TextStyleKeys.default,
  color: Color,
  textDecoration: NoriaTextDecoration? = null,
): AnnotatedString = buildAnnotatedString {
  val spec = getTheme()[textStyle]
  val base = SpanStyle(
    color = color,
    fontWeight = spec.fontWeight,
    fontStyle = spec.fontStyle,
  )
  // The decoration is a line under the text in its own colour, drawn by UiText.
  if (textDecoration != null) addStringAnnotation(UNDERLINE, textDecoration.color.toArgb().toString(), 0, text.length)
  withStyle(base) {
    val range = matcher?.matchedRange(text)
    if (range == null) append(text)
    else {
      append(text.substring(0, range.first))
      withStyle(SpanStyle(fontWeight = FontWeight.Bold, background = Color(0xFFFFE08A))) {
        append(text.substring(range))
      }
      append(text.substring(range.last + 1))
    }
  }
}

/** Receiver of [buildThemedAnnotatedString]: plain and coloured text, links, the theme. */
class ThemedAnnotatedStringBuilder internal constructor(private val builder: AnnotatedString.Builder) {
  val theme: Theme get() = getTheme()

  fun text(text: String, color: Color? = null) {
    if (color == null) builder.append(text)
    else builder.withStyle(SpanStyle(color = color)) { append(text) }
  }

  fun aiLink(text: String, link: LinkAnnotation) {
    builder.withLink(link) {
      withStyle(SpanStyle(color = Color(0xFF3574F0))) { append(text) }
    }
  }
}

fun NoriaContext.buildThemedAnnotatedString(build: ThemedAnnotatedStringBuilder.() -> Unit): AnnotatedString =
  buildAnnotatedString { ThemedAnnotatedStringBuilder(this).build() }
