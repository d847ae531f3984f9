package fleet.frontend.filetree.chooser

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.topology.Filesystem
import fleet.common.topology.registerFilesystem
import fleet.frontend.DialogRenderers
import fleet.frontend.LocalPluginScope
import fleet.frontend.filetree.FilesTreePlugin
import fleet.frontend.filetree.awaitValue
import fleet.frontend.filetree.local
import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import noria.ui.components.PopupHost
import java.nio.file.Path

// Runs the file dialog as the program does: the plug-in loaded, chooseFile called, the open dialog
// entities drawn by the renderer the plug-in registered (as the host window's HostDialogs does).

/** Loads the plug-in and starts [chooseFile] in its scope; the result arrives when the dialog closes. */
internal fun startChooser(dir: Path?, confirmName: String, allowFile: Boolean, newFile: Boolean = false): Deferred<FileAddress?> {
  val scope = loadPlugin(FilesTreePlugin)
  // A dialog left by an earlier test is closed (its chooseFile returns null).
  runBlocking { change { registerFilesystem(Filesystem.local); DialogEntity.all().forEach { delete(it) } } }
  val result = scope.async { chooseFile(Filesystem.local.hostId, confirmName, allowFile, newFile, dir?.let(::local)) }
  // Shown before the test composes, so the first composition already sees it.
  runBlocking { awaitValue { DialogEntity.all().singleOrNull() } }
  return result
}

@Composable
internal fun HostDialogsContent() {
  for (dialog in DialogEntity.all().sortedBy { it.eid }) {
    val renderer = DialogRenderers.byKey[dialog.keyId] ?: continue
    @Suppress("UNCHECKED_CAST")
    val typed = dialog as DialogEntity<Entity>
    CompositionLocalProvider(LocalPluginScope provides renderer.pluginScope) {
      Box(Modifier.size(900.dp, 600.dp)) {
        Unit.PopupHost { renderer.render(this, typed, RenderOptions(null)) }
      }
    }
  }
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.textFields(): List<SemanticsNodeInteraction> =
  onAllNodes(hasSetTextAction()).fetchSemanticsNodes().indices.map { onAllNodes(hasSetTextAction())[it] }

@OptIn(ExperimentalTestApi::class)
internal fun SemanticsNodeInteraction.text(): String =
  fetchSemanticsNode().config.let { if (SemanticsProperties.EditableText in it) it[SemanticsProperties.EditableText].text else "" }

/** The validation errors the inputs show now. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.errors(): List<String> =
  onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Error] }.distinct()

/** The input that has the keyboard focus (the dialog focuses the Name input of a save dialog, else the path field). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.focusedField(): SemanticsNodeInteraction = onNode(hasSetTextAction() and isFocused())
