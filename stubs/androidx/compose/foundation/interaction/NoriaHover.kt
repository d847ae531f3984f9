// Stand-in for the host IDE's forked Compose foundation: hover state collected with the composition context.
package androidx.compose.foundation.interaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
fun InteractionSource.noriaCollectIsHoveredAsState(context: Any?): State<Boolean> = collectIsHoveredAsState()
