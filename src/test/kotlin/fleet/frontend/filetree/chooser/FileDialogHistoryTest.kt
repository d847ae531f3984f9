/*
 * Checks that the file dialog's folder history skips deleted folders when going back and forward,
 * first on History alone and then through the drawn dialog. In the second test, two typed folder
 * paths build the history tmp, x, y; then x is deleted and Alt+Left and Alt+Right must jump over
 * it.
 */
package fleet.frontend.filetree.chooser

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.frontend.filetree.local
import fleet.frontend.layout.DialogEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class FileDialogHistoryTest {
  @TempDir
  lateinit var tmp: Path

  @Test
  fun backAndForwardSkipDeletedFolders() {
    // "b" stands for a folder deleted since it was visited.
    val deleted = setOf("b")
    // The initial null entry comes first, so the history holds null, a, b, c, and the last one
    // added is current.
    val history = History<String?>().add(null).add("a").add("b").add("c")
    assertEquals("c", history.current())
    assertTrue(history.hasPrev())
    assertFalse(history.hasNext())

    // Stepping back from "c" passes over "b" because the predicate matches it, and stops at "a".
    val back = history.backUntil { it in deleted }
    assertEquals("a", back.current())
    assertTrue(back.hasNext())

    // Forward from "a" likewise skips "b" and reaches "c".
    val forward = back.forwardUntil { it in deleted }
    assertEquals("c", forward.current())

    // Adding after going back drops the forward part.
    val branched = back.add("d")
    assertEquals("d", branched.current())
    assertFalse(branched.hasNext())
    // With nothing skipped, two steps back from "d" go to "a" and then to the initial null.
    assertEquals(null, branched.backUntil { false }.backUntil { false }.current())
  }

  @Test
  fun `Back and Forward in the dialog skip a folder deleted meanwhile`() = runComposeUiTest {
    listOf("x", "y").forEach { Files.createDirectories(tmp.resolve(it)) }
    startChooser(tmp, "Open", allowFile = false)
    setContent { HostDialogsContent() }
    waitUntil("path field", 10_000) { textFields().size == 1 }
    val field = textFields().single()
    // Typed folders are entered: the history is tmp, x, y.
    for (name in listOf("x", "y")) {
      // The trailing separator makes the text a folder to enter, which the wait checks through
      // currentDirectory.
      field.performTextReplacement("$tmp/$name/")
      waitUntil("$name entered", 10_000) { (DialogEntity.all().single().userEntity as FileDialogEntity).currentDirectory()?.name == name }
    }
    Files.delete(tmp.resolve("x"))
    // Back must find x gone from the entries, not just from disk.
    waitUntil("x gone", 10_000) { entryByFileAddress(local(tmp.resolve("x"))) == null }

    fun alt(key: Key) = field.performKeyInput { withKeyDown(Key.AltLeft) { pressKey(key) } }
    alt(Key.DirectionLeft)
    // Back from y skips the deleted x and lands on tmp; the trailing separator is trimmed before
    // comparing.
    waitUntil("back to tmp", 10_000) { field.text().trimEnd('/') == "$tmp" }
    alt(Key.DirectionRight)
    waitUntil("forward to y", 10_000) { field.text().trimEnd('/') == "$tmp/y" }
  }
}
