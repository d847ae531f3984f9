package fleet.frontend.filetree

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.addWorkspaceRoot
import fleet.common.topology.Filesystem
import fleet.common.topology.registerFilesystem
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.HostEditor
import fleet.frontend.layout.AlertRequest
import fleet.frontend.layout.HostAlerts
import fleet.frontend.layout.HostFocus
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.HostViews
import fleet.frontend.navigation.ViewBuilder
import fleet.frontend.navigation.ViewType
import fleet.frontend.ui.following.LocalFollowing
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.host.HostPlugin
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import fleet.navigation.frontend.api.workspaceTreeViewTypeId
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import noria.ui.components.PopupHost
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.focusData
import java.nio.file.Path

// The Files view as the host example runs it: the plug-in loaded, one workspace root, a view opened
// through the plug-in's view type and drawn inside what the host window puts around its content
// (the window, its focus data, the popup layer).

internal fun local(path: Path): FileAddress = FileAddress(Filesystem.local.hostId, Filesystem.local.toProtocolPath(path))

internal class OpenFilesView(val scope: PluginScope, val window: WindowEntity, val view: ViewBuilder<*>) {
  /** A second Files view over the same workspace. */
  fun another(): OpenFilesView = OpenFilesView(scope, window, openView(scope))
}

private fun openView(scope: PluginScope): ViewBuilder<*> {
  @Suppress("UNCHECKED_CAST")
  val type = HostViews.type(workspaceTreeViewTypeId) as ViewType<Any?>
  runBlocking { HostViews.open(type, null, scope) }
  return HostViews.opened.last()
}

/** Loads the host's and the Files plug-in, makes [root] the only workspace root ([extra] may add host data to it) and opens a Files view. */
internal fun openFilesView(root: Path, extra: ChangeScope.(SharedWorkspaceRootEntity) -> Unit = {}): OpenFilesView {
  loadPlugin(HostPlugin)
  // A fresh window: nothing open in the editor, no tab focused.
  HostEditor.file.value = null
  HostFocus.focusedView.value = null
  HostFocus.editorFocused.value = false
  val scope = loadPlugin(FilesTreePlugin)
  val window = runBlocking {
    change {
      registerFilesystem(Filesystem.local)
      SharedWorkspaceRootEntity.all().forEach { delete(it) }
      extra(addWorkspaceRoot(local(root)))
      WindowEntity.all().firstOrNull() ?: new(WindowEntity) { it[WindowEntity.titleAttr] = "Files" }
    }
  }
  return OpenFilesView(scope, window, openView(scope))
}

/** Draws the view; [collector] collects the action context around it (the one the tree gives to actions). */
@Composable
internal fun FilesViewHost(files: OpenFilesView, following: Boolean = false, collector: ActionContextCollector? = null) {
  CompositionLocalProvider(LocalWindowEntity provides files.window, LocalPluginScope provides files.scope, LocalFollowing provides following) {
    val modifier = Modifier.size(360.dp, 600.dp).testTag(FILES_VIEW).focusData { put(FleetDataKeys.window, files.window) }
      .onFocusChanged { if (it.hasFocus) HostFocus.focusView(files.view.entity) }
    Box(if (collector != null) modifier.actionContextCollector(collector) else modifier) {
      Unit.PopupHost { files.view.renderer!!.invoke(this) }
    }
  }
}

private const val FILES_VIEW = "files-view"

/** The first Files view drawn (mouse input in it uses [centerOf]'s positions while it sits at the origin). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.filesView(): SemanticsNodeInteraction = onAllNodesWithTag(FILES_VIEW)[0]

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.awaitText(text: String, count: Int = 1) =
  waitUntil("\"$text\" shown", 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().size >= count }

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.centerOf(text: String): Offset =
  onAllNodesWithText(text, substring = true).fetchSemanticsNodes().first().boundsInRoot.center

/** Waits for the host's alert (title, message, answer). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.awaitAlert(): AlertRequest {
  waitUntil("alert shown", 10_000) { HostAlerts.pending.isNotEmpty() }
  return HostAlerts.pending.single()
}

/** Polls [f] until it gives a value (10 s at most). */
internal suspend fun <T : Any> awaitValue(f: () -> T?): T =
  withTimeout(10_000) {
    var value = f()
    while (value == null) {
      delay(50)
      value = f()
    }
    value
  }
