package fleet.frontend.filetree.chooser

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import fleet.frontend.filetree.awaitText
import fleet.frontend.filetree.local
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * The new-file (save) dialog as another plug-in calls it: the Name input is validated as typed,
 * Enter in it confirms and the new address comes back.
 */
@OptIn(ExperimentalTestApi::class)
class FileDialogNewFileTest {
  @TempDir
  lateinit var tmp: Path

  @Test
  fun `new-file dialog refuses a taken name and returns the new address`() = runComposeUiTest {
    Files.writeString(tmp.resolve("a.txt"), "x")
    val result = startChooser(tmp, "Create", allowFile = true, newFile = true)
    setContent { HostDialogsContent() }
    awaitText("a.txt")
    val name = focusedField()
    name.performTextReplacement("a.txt")
    waitUntil("name taken", 10_000) { errors() == listOf("A file or folder with the name 'a.txt' already exists") }
    onNodeWithText("Create").assertIsNotEnabled()

    name.performTextReplacement("b.txt")
    waitUntil("valid name", 10_000) { errors().isEmpty() }
    name.performKeyInput { pressKey(Key.Enter) }
    waitUntil("dialog closed", 10_000) { result.isCompleted }
    assertEquals(local(tmp.resolve("b.txt")), result.getCompleted())
  }

  @Test
  fun `a name outside any folder is refused, choosing a file takes its name`() = runComposeUiTest {
    // Without a folder the dialog lists the file system roots, so a bare name has nowhere to go.
    val outside = startChooser(null, "Create", allowFile = true, newFile = true)
    setContent { HostDialogsContent() }
    waitUntil("Name input", 10_000) { textFields().isNotEmpty() }
    focusedField().performTextReplacement("x.txt")
    waitUntil("outside root", 10_000) { errors() == listOf("Cannot create file outside root") }
    onNodeWithText("Cancel").performClick()
    waitUntil("cancelled", 10_000) { outside.isCompleted }
    assertNull(outside.getCompleted())

    // Double-clicking a file fills the Name with it (in its folder) and confirms.
    Files.writeString(tmp.resolve("c.txt"), "x")
    val chosen = startChooser(tmp, "Create", allowFile = true, newFile = true)
    awaitText("c.txt")
    onNodeWithText("c.txt").performMouseInput { doubleClick() }
    waitUntil("file chosen", 10_000) { chosen.isCompleted }
    assertEquals(local(tmp.resolve("c.txt")), chosen.getCompleted())
  }
}
