// Stand-in for the host IDE's example main: starts the host, loads the Files plug-in and opens one window.
package fleet.host

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import fleet.api.FileAddress
import fleet.api.ProjectRootStatus
import fleet.common.CommonEntityTypeProvider
import fleet.common.backend.addExternalLibrary
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.addProjectRoot
import fleet.common.fs.addWorkspaceRoot
import fleet.common.fs.projectRoots
import fleet.common.settings.SettingsKey
import fleet.common.settings.updateSettings
import fleet.common.topology.Filesystem
import fleet.common.topology.registerFilesystem
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.HostMode
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.editor.HostEditor
import fleet.frontend.editor.createNewFile
import fleet.frontend.filetree.FileAddressForReveal
import fleet.frontend.filetree.FilesTreePlugin
import fleet.frontend.filetree.WorkspaceTreeSettingsKeys
import fleet.frontend.filetree.chooser.chooseFile
import fleet.frontend.layout.FrontendEntityTypeProvider
import fleet.frontend.layout.HostAlertDialogs
import fleet.frontend.layout.HostDialogs
import fleet.frontend.layout.HostFocus
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.navigation.HostViews
import fleet.frontend.navigation.ViewType
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.navigateInSplitAction
import fleet.frontend.settings.HostSettingsPanel
import fleet.frontend.ui.following.LocalFollowing
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.entityTypes
import fleet.kernel.plugins.loadPlugin
import fleet.navigation.frontend.api.workspaceTreeViewTypeId
import fleet.plugins.misc.frontend.clipboard.copyFileAction
import fleet.plugins.misc.frontend.clipboard.copyPathAction
import fleet.plugins.misc.frontend.clipboard.copyRelativePathAction
import fleet.plugins.misc.frontend.clipboard.cutFileAction
import fleet.plugins.misc.frontend.clipboard.pasteFileAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionPresentation
import noria.model.CommonTrigger
import noria.model.sagaAction
import noria.model.ActionId
import noria.model.ActionKeymap
import noria.model.KeyChord
import noria.model.FleetActionIds
import noria.model.performAction
import noria.ui.components.PopupHost
import noria.ui.core.focusData
import java.nio.file.Files
import java.nio.file.Path

/** The host's own contributions: its entity types and the clipboard / navigation actions the module's menus reach. */
object HostPlugin : Plugin {
  override fun ContributionScope.load() {
    entityTypes(CommonEntityTypeProvider, FrontendEntityTypeProvider)
    actions(copyFileAction, cutFileAction, pasteFileAction(), copyPathAction(), copyRelativePathAction(), navigateInSplitAction(), openAction, addFolderAction)
  }
}

/** The host's keymap: keys of the module's action ids. */
fun bindHostKeys() {
  fun bind(id: String, vararg chords: KeyChord) = ActionKeymap.bind(ActionId(id), *chords)
  bind("files/delete", KeyChord(Key.Delete))
  bind("files/rename", KeyChord(Key.F2), KeyChord(Key.F6, shift = true))
  bind("clipboard.copy", KeyChord(Key.C, ctrl = true))
  bind("clipboard.cut", KeyChord(Key.X, ctrl = true))
  bind("clipboard.paste", KeyChord(Key.V, ctrl = true))
  bind("files/undo", KeyChord(Key.Z, ctrl = true))
  bind("files/redo", KeyChord(Key.Z, ctrl = true, shift = true))
  bind("files/show-in-files", KeyChord(Key.F1, alt = true))
  bind("files/previous-compact-folder", KeyChord(Key.DirectionLeft, ctrl = true, alt = true))
  bind("files/next-compact-folder", KeyChord(Key.DirectionRight, ctrl = true, alt = true))
}

/**
 * The host's Open… (toolbar, Ctrl+O, the Files placeholder's Open): the module's file dialog on the
 * home folder; a chosen folder becomes a root, a chosen file ([allowFile]) opens in the editor pane.
 */
private suspend fun openFolder(allowFile: Boolean = true) {
  val chosen = chooseFile(Filesystem.local.hostId, confirmName = "Open", allowFile = allowFile, initialDirectory = local(System.getProperty("user.home")))
               ?: return
  if (Files.isDirectory(Filesystem.local.toNioPath(chosen.path))) change { addWorkspaceRoot(chosen) } else navigate(chosen)
}

/** The host's New File…: the module's new-file dialog on the first root's folder (else the home folder); the file is created and opened. */
private suspend fun newFile() {
  val start = SharedWorkspaceRootEntity.all().firstOrNull()?.dirAddress ?: local(System.getProperty("user.home"))
  val chosen = chooseFile(Filesystem.local.hostId, confirmName = "Create", allowFile = true, newFile = true, initialDirectory = start) ?: return
  if (createNewFile(chosen) == null) navigate(chosen)
}

private val openAction = Action(ActionId("open"), presentation = ActionPresentation("Open"), triggers = setOf(CommonTrigger.Open), perform = sagaAction { openFolder() })

private val addFolderAction = Action(FleetActionIds.AddFolderToWorkspace.id, presentation = ActionPresentation("Add Folder to Workspace…"), perform = sagaAction { openFolder(allowFile = false) })

/** The settings a `--setting` flag may set: the module's and the host's keyboard navigation. */
private val settingsKeys: List<SettingsKey<*>>
  get() = with(WorkspaceTreeSettingsKeys) { listOf(exclude, toggleFolderMode, openFileMode, compactDirectories, selectOpenedFile) } +
          FleetFrontendSettingsKeys.filesKeyboardNavigation

/** Stores [json] as the value of [key], decoded with the key's own serializer, as the settings store keeps it. */
private fun <T> setSetting(key: SettingsKey<T>, json: String) = updateSettings(key, Json.decodeFromString(key.serializer, json))

private fun local(path: String): FileAddress =
  FileAddress(Filesystem.local.hostId, Filesystem.local.toProtocolPath(Path.of(path).toAbsolutePath().normalize()))

private val label = TextStyle(fontSize = 13.sp)

/**
 * Args: folders to add as workspace roots, and flags for host data: `--library <root> <name> <dir>`,
 * `--failed-root <root> <reason>`, `--internal` (internal mode), `--follow` (a second Files view
 * following the first), `--setting <key> <json value>`.
 */
fun main(args: Array<String>) {
  val roots = mutableListOf<String>(); val libraries = mutableListOf<List<String>>(); val failed = mutableListOf<List<String>>()
  var follow = false
  var i = 0
  while (i < args.size) {
    when (args[i]) {
      "--library" -> { libraries.add(args.slice(i + 1..i + 3)); i += 3 }
      "--failed-root" -> { failed.add(args.slice(i + 1..i + 2)); i += 2 }
      "--internal" -> HostMode.internalMode.value = true
      "--follow" -> follow = true
      "--setting" -> { setSetting(settingsKeys.single { it.key == args[i + 1] }, args[i + 2]); i += 2 }
      else -> roots.add(args[i])
    }
    i++
  }
  val hostScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  loadPlugin(HostPlugin, hostScope)
  val filesScope = loadPlugin(FilesTreePlugin, hostScope)
  val window = runBlocking {
    change {
      registerFilesystem(Filesystem.local)
      roots.forEach { addWorkspaceRoot(local(it)) }
      fun projectRoot(root: String, statuses: List<ProjectRootStatus>) =
        addWorkspaceRoot(local(root)).let { ws -> ws.projectRoots.firstOrNull() ?: addProjectRoot(ws, ws.presentableName, statuses) }
      failed.forEach { (root, reason) -> projectRoot(root, listOf(ProjectRootStatus.Failed(reason))) }
      libraries.forEach { (root, name, dir) -> addExternalLibrary(projectRoot(root, listOf(ProjectRootStatus.Ready)), name, listOf(local(dir))) }
      new(WindowEntity) { it[WindowEntity.titleAttr] = "Files" }
    }
  }
  ActionContext.defaults = ActionContext.defaults.put(FleetDataKeys.window, window)
  bindHostKeys()
  @Suppress("UNCHECKED_CAST")
  val filesType = HostViews.type(workspaceTreeViewTypeId) as ViewType<Any?>
  runBlocking { repeat(if (follow) 2 else 1) { HostViews.open(filesType, null, filesType.pluginScope) } }

  application {
    Window(onCloseRequest = ::exitApplication, title = "Files — host example", state = rememberWindowState(width = 1200.dp, height = 760.dp)) {
      var showSettings by remember { mutableStateOf(false) }
      HostContent(window) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
          Row(Modifier.fillMaxWidth().background(Color(0xFFF0F0F0)).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ToolbarButton("Open…") {
              filesScope.launch { openFolder() }
            }
            ToolbarButton(if (showSettings) "Editor" else "Settings") { showSettings = !showSettings }
            ToolbarButton("New File…") {
              filesScope.launch { newFile() }
            }
          }
          Row(Modifier.weight(1f)) {
            HostViews.opened.forEachIndexed { index, view ->
              Box(Modifier.width(360.dp).fillMaxHeight().border(1.dp, Color(0xFFD0D0D0)).onFocusChanged { if (it.hasFocus) HostFocus.focusView(view.entity) }) {
                CompositionLocalProvider(LocalPluginScope provides view.type.pluginScope, LocalFollowing provides (index > 0)) {
                  view.renderer?.invoke(this)
                }
              }
            }
            if (showSettings) HostSettingsPanel(Modifier.weight(1f)) else EditorPane(window, Modifier.weight(1f))
          }
        }
      }
      HostDialogs(window) { content -> HostContent(window, content) }
      HostAlertDialogs()
    }
  }
}

/** What every window of the host puts around its content: the window, its focus data and the popup layer. */
@Composable
private fun HostContent(window: WindowEntity, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalWindowEntity provides window) {
    Box(Modifier.fillMaxSize().focusData { put(FleetDataKeys.window, window) }) {
      PopupHost { content() }
    }
  }
}

@Composable
private fun ToolbarButton(text: String, onClick: () -> Unit) {
  Box(Modifier.border(1.dp, Color(0xFFC8C8C8)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 3.dp)) {
    BasicText(text, style = label)
  }
}

/** The plain editor pane: path and text of the file navigated to last; "Open in Files Tool" reveals it. */
@Composable
private fun EditorPane(window: WindowEntity, modifier: Modifier) {
  val file = HostEditor.file.value
  val reveal = file?.let { listOf(ContextFile(it, ContextFileType.File)) }
  Column(modifier.fillMaxHeight().focusData { put(FileAddressForReveal, reveal) }.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      BasicText(file?.path?.joinToString() ?: "No file open", style = label.copy(fontWeight = FontWeight.SemiBold))
      if (reveal != null) ToolbarButton("Open in Files Tool") {
        performAction(ActionContext.withDefaults().put(FleetDataKeys.window, window).put(FileAddressForReveal, reveal), ActionId("files/show-in-files"))
      }
    }
    BasicText(HostEditor.text.value, Modifier.fillMaxSize().verticalScroll(rememberScrollState()), style = label.copy(fontFamily = FontFamily.Monospace))
  }
}
