// Stand-in for the host IDE's dialog layer: alerts and plug-in dialog entities shown as modal windows.
package fleet.frontend.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.jetbrains.rhizomedb.exists
import fleet.frontend.DialogRenderers
import fleet.frontend.LocalPluginScope
import fleet.frontend.navigation.RenderOptions
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.change
import kotlinx.coroutines.launch
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogActionType

/** Shows every pending alert as a modal window; closing the window answers Cancel (when offered). */
@Composable
fun HostAlertDialogs() {
  for (request in HostAlerts.pending.toList()) {
    val cancel = request.actions.firstOrNull { it.type == AlertDialogActionType.Cancel }
    DialogWindow(
      onCloseRequest = { request.answer(cancel ?: request.actions.last()) },
      state = rememberDialogState(size = DpSize(420.dp, 200.dp)),
      title = request.title,
      resizable = false,
    ) {
      AlertContent(request)
    }
  }
}

@Composable
private fun AlertContent(request: AlertRequest) {
  val default = request.actions.firstOrNull { it.isDefault }
  val focus = remember { FocusRequester() }
  Column(
    Modifier.fillMaxSize().background(Color.White).padding(16.dp)
      .focusRequester(focus).focusable()
      .onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
        when (event.key) {
          Key.Enter -> default?.let { request.answer(it); true } ?: false
          Key.Escape -> request.actions.firstOrNull { it.type == AlertDialogActionType.Cancel }?.let { request.answer(it); true } ?: false
          else -> false
        }
      },
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    BasicText(request.title, style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
    BasicText(request.message, Modifier.weight(1f), style = TextStyle(fontSize = 13.sp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Spacer(Modifier.weight(1f))
      for (action in request.actions) {
        AlertButton(action) { request.answer(action) }
      }
    }
  }
  LaunchedEffect(Unit) { focus.requestFocus() }
}

@Composable
private fun AlertButton(action: AlertDialogAction, onClick: () -> Unit) {
  val primary = action.isDefault
  Box(
    Modifier
      .background(if (primary) Color(0xFF3574F0) else Color.White, RoundedCornerShape(4.dp))
      .border(1.dp, if (primary) Color(0xFF3574F0) else Color(0xFF8A8A8A), RoundedCornerShape(4.dp))
      .clickable(onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 5.dp)
  ) {
    BasicText(action.text, style = TextStyle(fontSize = 13.sp, color = if (primary) Color.White else Color.Black))
  }
}

/**
 * Shows each open [DialogEntity] as a modal window drawn by the renderer registered for its key,
 * in the scope of the plug-in that registered it; closing the window deletes the dialog entity.
 */
@Composable
fun HostDialogs(window: WindowEntity, wrap: @Composable (@Composable () -> Unit) -> Unit = { it() }) {
  for (dialog in DialogEntity.all().sortedBy { it.eid }) {
    if (!dialog.exists()) continue
    val renderer = DialogRenderers.byKey[dialog.keyId] ?: continue
    @Suppress("UNCHECKED_CAST")
    val typed = dialog as DialogEntity<com.jetbrains.rhizomedb.Entity>
    DialogWindow(
      onCloseRequest = { renderer.pluginScope.launch { change { if (dialog.exists()) delete(dialog) } } },
      state = rememberDialogState(size = DpSize(640.dp, 520.dp)),
      title = dialog.keyId,
    ) {
      CompositionLocalProvider(LocalPluginScope provides renderer.pluginScope, LocalWindowEntity provides window) {
        wrap {
          // The window's own composition may recompose once more after the dialog is deleted.
          if (dialog.exists()) renderer.render(Unit, typed, RenderOptions(window))
        }
      }
    }
  }
}
