// Stand-in for the host IDE's foundation helpers: background effects and focus modifiers over Compose.
package fleet.compose.foundation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext

/** Runs [block] while this point of the composition lives. */
@Composable
fun NoriaContext.LaunchedBackgroundEffect(block: suspend CoroutineScope.() -> Unit) {
  LaunchedEffect(Unit, block)
}

/** Runs [block] and restarts it whenever [key] changes. */
@Composable
fun NoriaContext.LaunchedBackgroundEffect(key: Any?, block: suspend CoroutineScope.() -> Unit) {
  LaunchedEffect(key, block)
}

@Composable
fun NoriaContext.LaunchedBackgroundEffect(key1: Any?, key2: Any?, block: suspend CoroutineScope.() -> Unit) {
  LaunchedEffect(key1, key2, block)
}

/** Moves the focus to [focusRequester] once, when this node enters the composition. */
fun Modifier.defaultFocusOnEnter(focusRequester: FocusRequester): Modifier = composed {
  LaunchedEffect(focusRequester) {
    runCatching { focusRequester.requestFocus() }
  }
  this
}

fun Modifier.nonFocusable(): Modifier = focusProperties { canFocus = false }

/** Calls [onLost] when focus leaves this node and all its children. */
fun Modifier.onFocusLost(onLost: () -> Unit): Modifier = composed {
  val hadFocus = remember { booleanArrayOf(false) }
  onFocusChanged {
    if (hadFocus[0] && !it.hasFocus) onLost()
    hadFocus[0] = it.hasFocus
  }
}
