// Stand-in for the host IDE's forked Compose UI: a composed modifier whose factory gets the composition context.
package androidx.compose.ui

import androidx.compose.runtime.Composable
import noria.NoriaContext

/** Like [composed]; the factory receives the (data-less) composition context. */
fun Modifier.noriaComposed(factory: @Composable (NoriaContext) -> Modifier): Modifier =
  composed { factory(this) }
