// Stand-in for the host IDE's UI runtime (noria.ui): applying a modifier to a piece of content.
package noria.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext

/** Lays [content] out inside [modifier]; the content's minimum size follows the modified box. */
@Composable
fun NoriaContext.withModifier(modifier: Modifier, content: @Composable NoriaContext.() -> Unit) {
  Box(modifier, propagateMinConstraints = true) {
    content()
  }
}
