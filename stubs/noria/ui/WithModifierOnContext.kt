// Stand-in for the host IDE's UI runtime (noria.ui): withModifier called with the context as first argument.
package noria.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext

@Composable
fun withModifier(context: NoriaContext, modifier: Modifier, content: @Composable NoriaContext.() -> Unit) {
  context.withModifier(modifier, content)
}
