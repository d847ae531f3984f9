/*
 * Tests Files view features that need drawing, pointer input or timing: drag and drop, compact
 * folder sections, external libraries, root status, a following view and a live setting. Each test
 * builds a view with openFilesView, whose optional lambda adds project roots or libraries to the
 * root. It renders FilesViewHost and drives it with mouse, keys and the test's virtual clock
 * (mainClock). Global state that a test changes (internal mode, following publications, settings)
 * is reset at the end of that test.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.rightClick
import fleet.host.bindHostKeys
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.LocalDragAndDropTransferState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import fleet.api.ProjectRootStatus
import fleet.common.backend.addExternalLibrary
import fleet.common.fs.addProjectRoot
import fleet.common.settings.updateSettings
import fleet.frontend.HostMode
import fleet.frontend.settings.HostSettingsPanel
import fleet.frontend.ui.following.HostFollowing
import noria.model.ActionContext
import noria.model.findAction
import noria.ui.components.tree.TreeDataKeys
import noria.ui.components.tree.treeCursor
import noria.ui.core.ActionContextCollector
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Drag and drop, compact folders, libraries, root status, following and settings in the Files view as the program draws it (headless Compose). */
@OptIn(ExperimentalTestApi::class)
class FilesViewExtrasTest {

  /**
   * A fresh temporary directory for each test.
   */
  @TempDir
  lateinit var tmp: Path

  /**
   * Creates parent folders and writes the relative path as content; returns the absolute path.
   */
  private fun file(relative: String) = tmp.resolve(relative).also { Files.createDirectories(it.parent); Files.writeString(it, relative) }

  @Test
  fun `drag and drop moves, Ctrl copies, hover expands, edges scroll`() = runComposeUiTest {
    // dst gets a subfolder, so a later check can see that the drop kept it intact.
    Files.createDirectories(tmp.resolve("dst/inner"))
    listOf("a.txt", "b.txt", "c.txt", "dst/keep.txt").forEach(::file)
    (10..40).forEach { file("z$it.txt") }
    val files = openFilesView(tmp)
    // The window's keyboard modifiers (the test scene does not track them): Ctrl is held for the copy.
    val ctrl = mutableStateOf(false)
    val windowInfo = object : WindowInfo {
      override val isWindowFocused = true
      // A getter, read on every access, so setting ctrl later changes what the view sees at the
      // drop.
      override val keyboardModifiers get() = PointerKeyboardModifiers(isCtrlPressed = ctrl.value)
    }
    setContent { CompositionLocalProvider(LocalWindowInfo provides windowInfo) { FilesViewHost(files) } }
    awaitText("c.txt")
    // Dropping a folder on itself does nothing.
    val dst = centerOf("dst")
    // Press, a 30 px move to start the drag, then release back over dst itself; the dst/dst check
    // below confirms nothing was copied.
    filesView().performMouseInput { moveTo(dst); press(); moveBy(Offset(30f, 0f)); moveTo(dst); release() }

    // The cursor is on "dst": Down, Shift+Down select "a.txt" and "b.txt".
    filesView().performKeyInput { pressKey(Key.DirectionDown); withKeyDown(Key.ShiftLeft) { pressKey(Key.DirectionDown) } }

    // Two selected files dragged onto the collapsed "dst": it opens after hovering, the drop moves them.
    filesView().performMouseInput { moveTo(centerOf("a.txt")); press(); moveBy(Offset(0f, 30f)); moveTo(dst) }
    // The drag label counts the dragged items.
    awaitText("2 items")
    // Hovering 1 s of virtual time over the collapsed folder expands it, so "inner" appears.
    mainClock.advanceTimeBy(1_000)
    awaitText("inner")
    // Releases over the now expanded dst.
    filesView().performMouseInput { moveBy(Offset(2f, 0f)); release() }
    waitUntil("moved", 10_000) { Files.exists(tmp.resolve("dst/a.txt")) && Files.exists(tmp.resolve("dst/b.txt")) }
    // a.txt left the root, dst/inner survived, and the earlier self-drop made no dst/dst.
    assertTrue(!Files.exists(tmp.resolve("a.txt")) && Files.isDirectory(tmp.resolve("dst/inner")) && !Files.exists(tmp.resolve("dst/dst")))

    // With Ctrl held at the drop, "c.txt" is copied.
    filesView().performMouseInput { moveTo(centerOf("c.txt")); press(); moveBy(Offset(0f, 30f)); moveTo(centerOf("dst")) }
    // Ctrl is switched on only after the drag started; the state at release decides copy over
    // move.
    ctrl.value = true
    filesView().performMouseInput { moveBy(Offset(2f, 0f)); release() }
    waitUntil("copied", 10_000) { Files.exists(tmp.resolve("dst/c.txt")) }
    assertTrue(Files.exists(tmp.resolve("c.txt")))
    // Resets the flag so later drags in this test are moves again.
    ctrl.value = false

    // Dragging near the bottom edge scrolls the tree.
    val c = centerOf("c.txt")
    filesView().performMouseInput {
      moveTo(c); press(); moveBy(Offset(0f, 30f))
      // Twenty moves just above the bottom edge, alternating between 5 and 6 px (it % 2) so
      // consecutive positions differ.
      repeat(20) { moveTo(bottomCenter - Offset(0f, 5f + it % 2)) }
    }
    // Scrolled once every "dst" row's top lies above the view's top, at y < 0.
    waitUntil("scrolled", 5_000) { onAllNodesWithText("dst").fetchSemanticsNodes().none { it.boundsInRoot.top >= 0f } }
    filesView().performMouseInput { release() }
  }

  @Test
  fun `a drop in a root with a project root leaves no row of a deleted entry`() = runComposeUiTest {
    listOf("a.txt", "b.txt").forEach(::file)
    Files.createDirectories(tmp.resolve("dst"))
    // The lambda adds a project root on the workspace root before the view opens.
    val files = openFilesView(tmp) { root -> addProjectRoot(root, "proj", listOf(ProjectRootStatus.Ready)) }
    // Set just before the release, so the block in setContent runs only after the drop.
    var dropped = false
    setContent {
      // The frame after the drop is slow: composed before the rows, it lasts while another program
      // deletes "b.txt" and that change lands.
      if (LocalDragAndDropTransferState.current.read() == DragAndDropTransferState.Idle && dropped) {
        dropped = false
        Files.delete(tmp.resolve("b.txt"))
        Thread.sleep(1_000)
      }
      FilesViewHost(files)
    }
    awaitText("b.txt")
    filesView().performMouseInput { moveTo(centerOf("a.txt")); press(); moveBy(Offset(0f, 30f)); moveTo(centerOf("dst")) }
    // 100 ms of virtual time pass over dst before the drop.
    mainClock.advanceTimeBy(100)
    dropped = true
    filesView().performMouseInput { moveBy(Offset(2f, 0f)); release() }
    // Passes only when a.txt was moved and no row is left for the deleted b.txt.
    waitUntil("moved, b.txt gone", 10_000) {
      Files.exists(tmp.resolve("dst/a.txt")) && onAllNodesWithText("b.txt").fetchSemanticsNodes().isEmpty()
    }
  }

  @Test
  fun `compact folder sections are chosen by click and actions, New File acts on the section`() = runComposeUiTest {
    // a, b and c each hold a single child, so they are drawn as sections of one row, as the test's
    // name says.
    file("a/b/c/f.txt")
    val files = openFilesView(tmp)
    val collector = ActionContextCollector()
    setContent { FilesViewHost(files, collector = collector) }
    awaitText("c")
    // A click: the press makes the row the tree cursor, the release chooses the section.
    onNodeWithText("b").performMouseInput { moveTo(center); press() }
    onNodeWithText("b").performMouseInput { release() }
    // The chosen section is the address of the cursor item in the collector's context.
    fun section() = (collector.collectActionContext()[WorkspaceTreeDataKeys.cursorTreeItem] as? FileWorkspaceTreeItem)?.fileAddress()
    waitUntil("section b", 5_000) { section() == local(tmp.resolve("a/b")) }

    // The chosen section is marked by the selector line under it; the host's keys move the mark.
    fun marked(name: String) = onNodeWithText(name).captureToImage().toPixelMap().let { px ->
      (0 until px.width).any { x -> px[x, px.height - 1].let { it == Color(0xFF3574F0) || it == Color(0xFFA8ADBD) } }
    }
    // (the pointer leaves the row: a hovered section is marked too)
    filesView().performMouseInput { moveTo(bottomRight - Offset(2f, 2f)) }
    waitUntil("b marked", 5_000) { marked("b") && !marked("a") }
    bindHostKeys()
    // Ctrl+Alt with an arrow moves the chosen section.
    fun sectionKey(key: Key) = filesView().performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.AltLeft) { pressKey(key) } } }
    sectionKey(Key.DirectionRight)
    waitUntil("section c", 5_000) { section() == local(tmp.resolve("a/b/c")) && marked("c") && !marked("b") }
    // Three Left presses from c end on a, so moving left stops at the first section.
    repeat(3) { sectionKey(Key.DirectionLeft) }
    waitUntil("section a", 5_000) { section() == local(tmp.resolve("a")) }

    // New File (Ctrl+Alt+N) on the chosen section "a" creates the file in "a".
    filesView().performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.AltLeft) { pressKey(Key.N) } } }
    waitUntil("name input", 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction()).performTextInput("new.txt")
    onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
    waitUntil("created", 10_000) { Files.exists(tmp.resolve("a/new.txt")) }
  }

  @Test
  fun `External Libraries lists libraries in natural order with their folders`() = runComposeUiTest {
    // Only ws becomes the workspace root; other and jdk lie outside it and are reached as library
    // folders.
    Files.createDirectories(tmp.resolve("ws"))
    Files.createDirectories(tmp.resolve("other"))
    file("jdk/pkg/Lib.kt")
    val files = openFilesView(tmp.resolve("ws")) { root ->
      val project = addProjectRoot(root, "ws", listOf(ProjectRootStatus.Ready))
      // lib10 is added before lib2.
      addExternalLibrary(project, "lib10", listOf(local(tmp.resolve("other"))))
      addExternalLibrary(project, "lib2", listOf(local(tmp.resolve("jdk"))))
    }
    val collector = ActionContextCollector()
    setContent { FilesViewHost(files, collector = collector) }
    awaitText("External Libraries")
    onNodeWithText("External Libraries").performMouseInput { doubleClick() }
    awaitText("lib10")
    // Natural order puts lib2 above lib10, though plain string order would put "lib10" first.
    assertTrue(centerOf("lib2").y < centerOf("lib10").y)
    onNodeWithText("lib2").performMouseInput { doubleClick() }
    awaitText("jdk")
    onNodeWithText("jdk").performMouseInput { doubleClick() }
    awaitText("pkg")

    // Copy is offered on a library, by its shortcut and in its context menu.
    onNodeWithText("lib2").performClick()
    // Selecting the library enables Copy Name in the action context.
    waitUntil("copy", 5_000) { collector.collectActionContext().findAction(WorkspaceTreeActionIds.CopyName.id)?.enabled == true }
    onNodeWithText("lib2").performMouseInput { rightClick() }
    awaitText("Copy")
  }

  @Test
  fun `root status button lists statuses and failure reasons`() = runComposeUiTest {
    // A global flag, reset in finally.
    HostMode.internalMode.value = true
    try {
      val files = openFilesView(tmp) { root ->
        addProjectRoot(root, "gradle", listOf(ProjectRootStatus.Ready))
        addProjectRoot(root, "maven", listOf(ProjectRootStatus.Failed("No JDK configured")))
      }
      setContent { FilesViewHost(files) }
      // The status button is found by its "warning" content description.
      waitUntil("status button", 10_000) { onAllNodes(hasContentDescription("warning")).fetchSemanticsNodes().isNotEmpty() }
      onNodeWithContentDescription("warning").performClick()
      awaitText("No JDK configured")
      awaitText("Failed")
      awaitText("Ready")
      // Failed roots first.
      assertTrue(centerOf("maven: ").y < centerOf("gradle: ").y)
    }
    finally {
      HostMode.internalMode.value = false
    }
  }

  @Test
  fun `a following view mirrors expansions and cursor`() = runComposeUiTest {
    file("src/main.kt")
    file("readme.md")
    val leader = openFilesView(tmp)
    // A second view for the same files, drawn as the follower.
    val follower = leader.another()
    val followerContext = ActionContextCollector()
    setContent {
      Row {
        FilesViewHost(leader)
        FilesViewHost(follower, following = true, collector = followerContext)
      }
    }
    // Both views show the row, so each label exists twice.
    awaitText("src", count = 2)
    // Index 0 is the leader, drawn first in the Row; double-click expands src there.
    onAllNodesWithText("src")[0].performMouseInput { doubleClick() }
    awaitText("main.kt", count = 2)
    onAllNodesWithText("main.kt")[0].performClick()
    // The follower's tree cursor lands on the row the leader clicked.
    waitUntil("cursor followed", 10_000) {
      (followerContext.collectActionContext()[TreeDataKeys.treeModel]?.treeCursor()?.item as? WorkspaceTreeItem)?.name == "main.kt"
    }
    // Published following state is global and is cleared for later tests.
    HostFollowing.published.clear()
  }

  @Test
  fun `Expand folder on Single click takes effect at once`() = runComposeUiTest {
    file("dir/inside.txt")
    val files = openFilesView(tmp)
    try {
      // The settings panel is drawn beside the view, so changing the setting applies to the
      // running view.
      setContent { Row { FilesViewHost(files); HostSettingsPanel() } }
      awaitText("Expand folder on")
      awaitText("Open file on")
      onNodeWithText("dir").performClick()
      waitForIdle()
      // By default a single click does not expand a folder.
      assertTrue(onAllNodesWithText("inside.txt").fetchSemanticsNodes().isEmpty())

      // Opens the choice that currently shows "Double click", then picks "Single click".
      onNodeWithText("Double click", substring = true).performClick()
      onNodeWithText("Single click").performClick()
      mainClock.advanceTimeBy(1_000)
      // Changing the setting alone expands nothing.
      onNodeWithText("inside.txt", substring = false).assertDoesNotExist()
      onNodeWithText("dir").performClick()
      awaitText("inside.txt")
    }
    finally {
      // Restores the global setting's default for later tests.
      updateSettings(WorkspaceTreeSettingsKeys.toggleFolderMode, WorkspaceTreeSettingsKeys.toggleFolderMode.defaultValue)
    }
  }
}
