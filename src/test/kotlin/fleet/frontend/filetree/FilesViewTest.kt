package fleet.frontend.filetree

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.v2.runComposeUiTest
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.addWorkspaceRoot
import fleet.common.topology.all
import fleet.frontend.DialogRenderers
import fleet.frontend.editor.HostEditor
import fleet.frontend.filetree.chooser.fileDialogKey
import fleet.frontend.settings.HostSettings
import noria.model.ActionId
import noria.model.ActionRegistry
import fleet.kernel.change
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The Files view as the program draws it (headless Compose). */
@OptIn(ExperimentalTestApi::class)
class FilesViewTest {
  @TempDir
  lateinit var tmp: Path

  private fun ComposeUiTest.top(text: String): Float =
    onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top

  @Test
  fun `roots list folders first, folders expand lazily, a file opens in the editor`() = runComposeUiTest {
    Files.createDirectories(tmp.resolve("src/main"))
    Files.createDirectories(tmp.resolve("docs"))
    Files.createDirectories(tmp.resolve(".git"))
    Files.writeString(tmp.resolve("src/main/App.kt"), "fun main() {}")
    Files.writeString(tmp.resolve("docs/a.md"), "# a")
    Files.writeString(tmp.resolve("docs/b.md"), "# b")
    Files.writeString(tmp.resolve("build10.txt"), "10")
    Files.writeString(tmp.resolve("build2.txt"), "2")
    Files.writeString(tmp.resolve(".hidden"), "h")
    val files = openFilesView(tmp)
    setContent { FilesViewHost(files) }

    // The root's folder from disk; folders first, natural order, hidden shown, .git left out.
    awaitText("build10.txt")
    awaitText(".hidden")
    assertTrue(onAllNodesWithText(".git").fetchSemanticsNodes().isEmpty())
    assertTrue(top("docs") < top("build2.txt"))
    assertTrue(top("build2.txt") < top("build10.txt"))
    // The single-child chain src/main shows as one row of sections "src" / "main".
    awaitText("main")
    assertEquals(top("src"), top("main"))

    // Double click expands a folder, its children are loaded then.
    onNodeWithText("docs").performMouseInput { doubleClick() }
    awaitText("b.md")
    assertTrue(top("a.md") < top("b.md"))

    // Double click on a file opens it in the editor pane.
    onNodeWithText("a.md").performMouseInput { doubleClick() }
    // Its first click shows a preview first (single click mode), so wait for the open that follows.
    waitUntil("a.md opened", 10_000) { HostEditor.file.value?.path?.name == "a.md" && !HostEditor.preview.value }
    assertEquals("# a", HostEditor.text.value)
    // files.openFileMode is Single click by default: one click shows the file as a preview.
    onNodeWithText("b.md").performMouseInput { click() }
    waitUntil("b.md previewed", 10_000) { HostEditor.file.value?.path?.name == "b.md" && HostEditor.preview.value }

    // A missing root folder shows "Not found" with a Remove link.
    runBlocking {
      change { addWorkspaceRoot(local(tmp.resolve("missing"))) }
    }
    awaitText("Not found")
    assertEquals(2, SharedWorkspaceRootEntity.all().size)
  }

  @Test
  fun `a folder whose listing fails shows Failed to open, Reload lists it once it is back`() = runComposeUiTest {
    // A link to a folder lists as a folder; its target gone, listing it fails (we run as root, chmod can't).
    val root = Files.createDirectories(tmp.resolve("root"))
    val target = tmp.resolve("target")
    Files.writeString(root.resolve("a.txt"), "a")
    Files.createSymbolicLink(root.resolve("link"), target)
    Files.createDirectories(target)
    val files = openFilesView(root)
    setContent { FilesViewHost(files) }
    awaitText("link")
    Files.delete(target)
    onNodeWithText("link").performMouseInput { doubleClick() }
    awaitText("Failed to open")

    Files.createDirectories(target.resolve("inside"))
    onNodeWithContentDescription("reload").performClick()
    awaitText("inside")
    assertTrue(onAllNodesWithText("Failed to open").fetchSemanticsNodes().isEmpty())
  }

  @Test
  fun `the loaded plug-in registers its settings, the file dialog and the tree actions`() {
    // (Opening its "Files" view type and drawing it is the first test's start above.)
    openFilesView(tmp)
    assertTrue(HostSettings.settings.map { it.presentableName }.containsAll(listOf("Expand folder on", "Open file on")))
    assertTrue(fileDialogKey.id in DialogRenderers.byKey)
    assertTrue(ActionId("files/rename") in ActionRegistry.keyBoundableIds)
    assertTrue(ActionRegistry.actions.any { it.identifier == ActionId("files/delete") })
  }
}
