/*
 * Drives the Files view as a headless Compose UI and checks what its actions do on disk, in the
 * selection, in alerts and in desktop requests. show opens a view over the temporary directory and
 * renders it with a shared ActionContextCollector, then waits for a given row. Actions run through
 * the context that collector gathers from the drawn view, so the clicked row and the selection
 * decide what they act on. Names are typed into the one editable node, found by its set-text
 * action. Settings, focus and menu extensions are global, so the tests that change them restore
 * them in finally.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.TextRange
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.updateSettings
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.HostEditor
import fleet.frontend.filetree.extension.internal.FilesTreeMenuExtender
import fleet.frontend.filetree.extension.internal.FilesTreeMenuExtenderEntity
import fleet.frontend.filetree.extension.internal.filesTreeMenuExtension
import fleet.frontend.layout.HostAlerts
import fleet.frontend.layout.HostFocus
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.host.bindHostKeys
import fleet.kernel.change
import io.ktor.http.encodeURLPath
import kotlinx.coroutines.runBlocking
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionContext
import noria.model.ActionId
import noria.model.ActionPresentation
import noria.model.Propagate
import noria.model.findAction
import noria.model.performAction
import noria.ui.components.AlertDialogActionType
import noria.ui.core.ActionContextCollector
import noria.windowManagement.api.DesktopRequests
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The tree actions performed in the Files view as the program draws it (headless Compose). */
@OptIn(ExperimentalTestApi::class)
class FileActionsTest {
  /**
   * JUnit gives each test its own temporary directory.
   */
  @TempDir
  lateinit var tmp: Path

  /**
   * Passed into FilesViewHost and queried afterwards for the view's current action context, which
   * holds the selection and the enabled actions.
   */
  private val collector = ActionContextCollector()

  /**
   * Creates parent folders and writes the relative path as content; returns the absolute path.
   */
  private fun file(relative: String) = tmp.resolve(relative).also { Files.createDirectories(it.parent); Files.writeString(it, relative) }

  private fun exists(relative: String) = Files.exists(tmp.resolve(relative))

  /** Opens the view on [tmp] and waits for [row]. */
  private fun ComposeUiTest.show(row: String): OpenFilesView {
    // HostAlerts is shared between tests; any alert still pending is answered with its first
    // action before this view opens, iterating over a copy of the pending list.
    HostAlerts.pending.toList().forEach { it.answer(it.actions.first()) }
    val files = openFilesView(tmp)
    setContent { FilesViewHost(files, collector = collector) }
    awaitText(row)
    return files
  }

  /** The validation message the name input shows. */
  private fun ComposeUiTest.awaitError(message: String) = waitUntil("error \"$message\"", 10_000) {
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Error, message)).fetchSemanticsNodes().isNotEmpty()
  }

  /**
   * Runs once the UI is idle, so the action sees the context of the latest composition.
   */
  private fun ComposeUiTest.perform(id: ActionId) = runOnIdle { collector.collectActionContext().performAction(id) }

  // The selection may still hold an item whose entry a rename has just deleted: read it again later.
  private fun selected() =
    runCatching { collector.collectActionContext()[WorkspaceTreeDataKeys.selectedTreeItems]?.map { it.name } }.getOrNull()

  private fun ComposeUiTest.nameInput(): SemanticsNodeInteraction {
    // The input appears asynchronously after an action; wait for an editable node first.
    waitUntil("name input", 10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    // onNode needs exactly one editable node, and the focus makes the key input below reach it.
    return onNode(hasSetTextAction()).requestFocus()
  }

  /**
   * Clicks the first row, then Shift+Down extends the selection over the next `more` rows; with
   * rows d, a.txt, b.txt, selectWithNext("d", 2) selects all three.
   */
  private fun ComposeUiTest.selectWithNext(first: String, more: Int) {
    onNodeWithText(first).performClick()
    filesView().performKeyInput { withKeyDown(Key.ShiftLeft) { repeat(more) { pressKey(Key.DirectionDown) } } }
  }

  @Test
  fun `New File and New Folder create on disk, validated as typed, Escape cancels`() = runComposeUiTest {
    file("src/main.kt")
    show("src")
    onNodeWithText("src").performClick()
    // With the src row the cursor, the new file goes into src, as the checks below show.
    perform(WorkspaceTreeActionIds.InitFileCreation.id)
    val input = nameInput()
    // Enter on an empty name shows the error and keeps the input open.
    input.performKeyInput { pressKey(Key.Enter) }
    awaitError("Name cannot be empty")
    input.performTextInput("main.kt")
    awaitError("A file or folder with the name 'main.kt' already exists")
    // Replaces the whole text, so the earlier "main.kt" does not stay in front.
    input.performTextReplacement("new.txt")
    input.performKeyInput { pressKey(Key.Enter) }
    waitUntil("created", 10_000) { exists("src/new.txt") }
    // After creation the new row becomes the only selected item.
    waitUntil("selected", 10_000) { selected() == listOf("new.txt") }
    // The new file is also opened in the editor.
    waitUntil("opened", 10_000) { HostEditor.file.value == local(tmp.resolve("src/new.txt")) }

    // From the new file (the cursor), New Folder goes beside it; "x/y/" makes both folders.
    perform(WorkspaceTreeActionIds.InitFolderCreation.id)
    nameInput().apply { performTextInput("x/y/"); performKeyInput { pressKey(Key.Enter) } }
    waitUntil("folders created", 10_000) { Files.isDirectory(tmp.resolve("src/x/y")) }
    // New File with a folder in its name makes the folder on the way.
    perform(WorkspaceTreeActionIds.InitFileCreation.id)
    nameInput().apply { performTextInput("sub/page.txt"); performKeyInput { pressKey(Key.Enter) } }
    // Only the tail of the path is checked, so the file may sit under any folder inside tmp.
    waitUntil("file in a new folder", 10_000) { Files.walk(tmp).use { all -> all.anyMatch { it.endsWith("sub/page.txt") } } }

    perform(WorkspaceTreeActionIds.InitFileCreation.id)
    // Escape closes the input without creating anything.
    nameInput().apply { performTextInput("gone.txt"); performKeyInput { pressKey(Key.Escape) } }
    waitUntil("input closed", 10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    // Both possible places are checked for the cancelled file.
    assertTrue(!exists("src/gone.txt") && !exists("gone.txt"))
  }

  @Test
  fun `Rename preselects the name without extension, validates, renames on disk, Escape keeps the name`() = runComposeUiTest {
    file("main.kt")
    file("other.kt")
    show("main.kt")
    onNodeWithText("main.kt").performClick()
    perform(WorkspaceTreeActionIds.InitRename.id)
    val input = nameInput()
    val node = input.fetchSemanticsNode().config
    assertEquals("main.kt", node[SemanticsProperties.EditableText].text)
    // The selection covers "main", the name without its ".kt" extension.
    assertEquals(TextRange(0, 4), node[SemanticsProperties.TextSelectionRange])
    input.performTextReplacement("other.kt")
    awaitError("A file or folder with the name 'other.kt' already exists")
    input.performTextReplacement("app.kt")
    input.performKeyInput { pressKey(Key.Enter) }
    // The selection moves to the renamed row.
    waitUntil("renamed, row follows", 10_000) { exists("app.kt") && !exists("main.kt") && selected() == listOf("app.kt") }

    onNodeWithText("other.kt").performClick()
    perform(WorkspaceTreeActionIds.InitRename.id)
    nameInput().apply { performTextReplacement("zzz.kt"); performKeyInput { pressKey(Key.Escape) } }
    waitUntil("input closed", 10_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    // After Escape the row still shows the old name.
    awaitText("other.kt")
    assertTrue(exists("other.kt") && !exists("zzz.kt"))
  }

  @Test
  fun `Delete asks with counted title and message, Cancel keeps, Delete removes`() = runComposeUiTest {
    file("d/inner.txt")
    file("a.txt")
    file("b.txt")
    show("b.txt")
    onNodeWithText("a.txt").performClick()
    perform(WorkspaceTreeActionId.DeleteFileOrFolder.id)
    awaitAlert().run {
      // For a single item the message quotes its name; the trailing space is part of the exact
      // text compared.
      assertEquals("Delete File" to "Do you want to delete 'a.txt'? This action cannot be undone. ", title to message)
      answer(actions.first { it.type == AlertDialogActionType.Cancel })
    }

    selectWithNext("d", 2)
    // Compared as a set, since the order of the selection is not asserted.
    waitUntil("three selected", 5_000) { selected()?.toSet() == setOf("d", "a.txt", "b.txt") }
    perform(WorkspaceTreeActionId.DeleteFileOrFolder.id)
    awaitAlert().run {
      // The message counts folders before files: one folder "d" and two files.
      assertEquals("Delete Files" to "Do you want to delete 1 folder and 2 files? This action cannot be undone.", title to message)
      answer(actions.first { it.type == AlertDialogActionType.Cancel })
    }
    assertTrue(exists("d/inner.txt") && exists("a.txt") && exists("b.txt"))

    // Cancel left the three-item selection in place, so this deletes all three, "d" with its
    // content.
    perform(WorkspaceTreeActionId.DeleteFileOrFolder.id)
    awaitAlert().run { answer(actions.first { it.type == AlertDialogActionType.Confirm }) }
    waitUntil("deleted", 10_000) { !exists("d") && !exists("a.txt") && !exists("b.txt") }
    // The rows leave the view as well as the disk.
    waitUntil("rows gone", 10_000) { onAllNodesWithText("b.txt").fetchSemanticsNodes().isEmpty() }
  }

  /**
   * A menu extender that adds one item labelled `label`, with id "test.<label>", whose action only
   * stops propagation.
   */
  private class TestExtender(private val label: String) : FilesTreeMenuExtender {
    @Composable
    override fun NoriaContext.menuItems(actionContext: ActionContext): List<MenuItem> =
      listOf(MenuItem.Action(Action(ActionId("test.$label"), presentation = ActionPresentation(label)) { Propagate.STOP }, actionContext))
  }

  @Test
  fun `the Show Context Menu key on the cursor row opens the menu, its sections in order, extension items by priority`() = runComposeUiTest {
    file("src/main.kt")
    file("index.html")
    // Both extensions are registered before the view opens; priority 10 should appear above
    // priority 1.
    runBlocking {
      change {
        filesTreeMenuExtension(TestExtender("Low extension"), 1)
        filesTreeMenuExtension(TestExtender("High extension"), 10)
      }
    }
    try {
      show("index.html")
      onNodeWithText("index.html").performClick()
      // Shift+F10 opens the context menu for the cursor row, without a mouse click.
      filesView().performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.F10) } }
      val labels = listOf("New File…", "New Folder…", "Open in Split", "Open In  ▸", "Rename…", "Delete…",
                          "Cut", "Copy", "Copy Path", "Copy Relative Path", "Paste", "High extension", "Low extension")
      labels.forEach { awaitText(it) }
      // single() fails if a label shows up more than once.
      val tops = labels.map { label -> onAllNodesWithText(label).fetchSemanticsNodes().single().boundsInRoot.top }
      // The tops are already in sorted order only if the items appear top to bottom as listed; the
      // message pairs each label with its top.
      assertEquals(tops.sorted(), tops, labels.zip(tops).toString())
      // The root-only item is absent on a file row.
      onAllNodesWithText("Remove Folder", substring = true).assertCountEquals(0)
    }
    finally {
      // The extension entities are global and would show in other tests' menus, so all of them are
      // deleted.
      runBlocking { change { FilesTreeMenuExtenderEntity.all().forEach { delete(it) } } }
    }
  }

  @Test
  fun `Open in Files Tool and files selectOpenedFile select the file open in the editor`() = runComposeUiTest {
    val deep = file("src/deep/x.txt")
    val other = file("src/y.txt")
    // Waits for the root row, named after the temporary directory.
    val files = show(tmp.fileName.toString())
    runBlocking { HostEditor.open(local(deep), preview = false) }
    val reveal = listOf(ContextFile(local(deep), ContextFileType.File))
    // The context is built by hand: this view's window plus the file to reveal, not the
    // collector's context.
    runOnIdle {
      performAction(ActionContext.withDefaults().put(FleetDataKeys.window, files.window).put(FileAddressForReveal, reveal),
                    WorkspaceTreeActionId.ShowInFiles.id)
    }
    // Revealing selects x.txt inside src/deep, and the row is visible, so its folders were
    // expanded.
    waitUntil("revealed", 10_000) { selected() == listOf("x.txt") }
    awaitText("x.txt")

    // A global setting, restored in finally.
    updateSettings(WorkspaceTreeSettingsKeys.selectOpenedFile, true)
    try {
      runBlocking { HostEditor.open(local(other), preview = false) }
      // Focus is set as if the editor were focused and no view were, and the opened y.txt should
      // then become selected in the tree.
      HostFocus.focusedView.value = null
      HostFocus.editorFocused.value = true
      waitUntil("opened file selected", 10_000) { selected() == listOf("y.txt") }
    }
    finally {
      // Restores the setting's default and the global editor focus flag for later tests.
      updateSettings(WorkspaceTreeSettingsKeys.selectOpenedFile, WorkspaceTreeSettingsKeys.selectOpenedFile.defaultValue)
      HostFocus.editorFocused.value = false
    }
  }

  @Test
  fun `file manager, browser and associated application get the local paths`() = runComposeUiTest {
    // The path in the same text form as the desktop requests record it.
    val html = local(file("index.html")).path.joinToString()
    val txt = local(file("notes.txt")).path.joinToString()
    show("notes.txt")
    selectWithNext("index.html", 1)
    waitUntil("two selected", 5_000) { selected() == listOf("index.html", "notes.txt") }
    // DesktopRequests is a global log; entries recorded before this point are ignored by
    // requests().
    val before = DesktopRequests.requests.size
    fun requests() = DesktopRequests.requests.drop(before)

    perform(WorkspaceTreeActionId.ShowInFileManager.id)
    // One reveal request per selected file, in selection order.
    waitUntil("revealed", 5_000) { requests().size == 2 }
    assertEquals(listOf("reveal $html", "reveal $txt"), requests())
    perform(WorkspaceTreeActionId.ShowInBrowser.id)
    waitUntil("browser", 5_000) { requests().size == 3 }
    // Only index.html passes the browser check, so one request is added, a file URL with the path
    // URL-encoded.
    assertEquals("open url file://${html.encodeURLPath()}", requests()[2])
    perform(ActionId("open-in-associated-application"))
    // Opening in the associated application adds one request per selected file, two more for a
    // total of five.
    waitUntil("associated", 5_000) { requests().size == 5 }
    assertEquals(listOf("open $html", "open $txt"), requests().drop(3))
  }

  @Test
  fun `Remove Folder from Workspace from the root's context menu asks, then the root leaves`() = runComposeUiTest {
    file("a.txt")
    val rootName = tmp.fileName.toString()
    show(rootName)
    // Right-click opens the context menu of the workspace root row.
    onNodeWithText(rootName).performMouseInput { rightClick() }
    awaitText("Remove Folder from Workspace…")
    // Rename is not offered for the root.
    onAllNodesWithText("Rename…").assertCountEquals(0)
    onNodeWithText("Remove Folder from Workspace…").performClick()
    awaitAlert().run {
      // This message puts the root's name in backticks, unlike the quotes in the delete message.
      assertEquals("Remove Folder from Workspace" to "Do you want to remove `$rootName` from the workspace?", title to message)
      answer(actions.first { it.type == AlertDialogActionType.Confirm })
    }
    // The root leaves the workspace model, and its rows leave the view.
    waitUntil("root removed", 10_000) { SharedWorkspaceRootEntity.all().isEmpty() }
    waitUntil("row gone", 10_000) { onAllNodesWithText("a.txt").fetchSemanticsNodes().isEmpty() }
    // Removing the root from the workspace leaves its files on disk.
    assertTrue(exists("a.txt"))
  }

  @Test
  fun `Undo reverts the last rename and Redo reapplies it`() = runComposeUiTest {
    file("a.txt")
    show("a.txt")
    onNodeWithText("a.txt").performClick()
    perform(WorkspaceTreeActionIds.InitRename.id)
    nameInput().apply { performTextReplacement("b.txt"); performKeyInput { pressKey(Key.Enter) } }
    waitUntil("renamed", 10_000) { exists("b.txt") && !exists("a.txt") }

    // Waits until the undo action is named after this rename before sending the keys.
    waitUntil("undo offered", 5_000) { collector.collectActionContext().findAction(ActionId("files/undo"))?.name == "Undo Rename File" }
    // The host's Ctrl+Z right after Enter: the tree has the keyboard focus back from the name input.
    bindHostKeys()
    filesView().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
    waitUntil("undone", 10_000) { exists("a.txt") && !exists("b.txt") }
    // Redo is performed by action id, not by keys.
    perform(ActionId("files/redo"))
    waitUntil("redone", 10_000) { exists("b.txt") && !exists("a.txt") }
    awaitText("b.txt")
  }
}
