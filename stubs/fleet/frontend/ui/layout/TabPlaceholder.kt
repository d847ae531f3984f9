// Stand-in for the host IDE's tab layout: the placeholder an empty view shows.
package fleet.frontend.ui.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.compose.theme.IconKey
import fleet.compose.theme.components.Icon
import noria.NoriaContext

/** A centred placeholder: [icon], [title], explaining [text], then [content] (usually buttons). */
@Composable
fun NoriaContext.defaultTabPlaceholder(icon: IconKey, title: String, text: CharSequence, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  Box(modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Icon(icon)
      BasicText(title, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
      val style = TextStyle(fontSize = 13.sp, color = Color(0xFF6F6F6F), textAlign = TextAlign.Center)
      when (text) {
        is AnnotatedString -> BasicText(text, style = style)
        else -> BasicText(text.toString(), style = style)
      }
      content()
    }
  }
}
