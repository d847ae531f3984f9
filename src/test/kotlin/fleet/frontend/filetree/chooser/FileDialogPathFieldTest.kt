package fleet.frontend.filetree.chooser

import fleet.api.Os
import fleet.frontend.filetree.PathCompletionCommand
import fleet.frontend.filetree.PathCompletionResult
import fleet.frontend.filetree.awaitValue
import fleet.frontend.filetree.collectPathCompletions
import fleet.frontend.filetree.endsWithValidSeparator
import fleet.frontend.filetree.pathText
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import noria.stateCell
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * The rules of the path field: what completion suggests for a typed path (the loop the combobox
 * runs), what a typed path does to the dialog's target, folder and error, and the text it shows.
 */
class FileDialogPathFieldTest {
  @TempDir
  lateinit var tmp: Path

  /** A dialog on [tmp] with the combobox's completion loop running; [complete] types a path. */
  private inner class PathField {
    val dialog = startChooser(tmp, "Open", allowFile = true).let { DialogEntity.all().single().userEntity as FileDialogEntity }
    private val commands = Channel<PathCompletionCommand>(16)
    private val state = stateCell<PathCompletionResult?>(null)
    private val loop = CoroutineScope(Dispatchers.Default).launch { collectPathCompletions(dialog, commands, state) }
    private val pending = PathCompletionResult(emptyList(), false)

    /**
     * The suggestions for [text] (full paths), or null when there are none. Sent twice: the loop
     * answers in order, so the second answer comes after the first one's database change.
     */
    fun complete(text: String): List<String>? = runBlocking {
      repeat(2) {
        state.update { pending }
        commands.send(PathCompletionCommand(text, true))
        awaitValue { Unit.takeIf { state.read() !== pending } }
      }
      state.read()?.items?.map { it.name }
    }

    fun close() = runBlocking {
      loop.cancel()
      change { DialogEntity.all().forEach { delete(it) } }
    }
  }

  @Test
  fun `completion puts folders first, matches a prefix ignoring case and shows hidden files per the toggle`() {
    listOf("beta", "Alpha", ".cache").forEach { Files.createDirectories(tmp.resolve(it)) }
    listOf("apple.txt", "Above.md", ".profile").forEach { Files.writeString(tmp.resolve(it), "x") }
    val field = PathField()
    fun paths(vararg names: String) = names.map { "$tmp/$it" }

    assertEquals(paths("Alpha", "beta", "Above.md", "apple.txt"), field.complete("$tmp/"))
    assertEquals(paths("Alpha", "Above.md", "apple.txt"), field.complete("$tmp/a"))
    runBlocking { change { field.dialog.settings[FileDialogSettingsEntity.showHiddenFilesAttr] = true } }
    assertEquals(paths(".cache", "Alpha", "beta", ".profile", "Above.md", "apple.txt"), field.complete("$tmp/."))
    runBlocking { change { field.dialog.settings[FileDialogSettingsEntity.showHiddenFilesAttr] = false } }
    field.close()
  }

  @Test
  fun `a typed path sets the target, enters its folder or shows the unknown-path error`() {
    Files.createDirectories(tmp.resolve("beta"))
    Files.writeString(tmp.resolve("apple.txt"), "x")
    val field = PathField()
    val dialog = field.dialog
    assertEquals("$tmp/", dialog.pathText())

    // An unknown name: no suggestion, the error, the target kept.
    assertNull(field.complete("$tmp/nothere"))
    assertEquals("No file or folder with that name could be found", dialog.targetDirectoryValidationError?.message)
    assertNull(dialog.targetEntry)

    // An existing name is the target (a folder stays suggested, to go into); the error goes.
    assertEquals(listOf("$tmp/beta"), field.complete("$tmp/beta"))
    assertEquals("beta", dialog.targetEntry?.name)
    assertNull(dialog.targetDirectoryValidationError)
    assertNull(field.complete("$tmp/apple.txt"))
    assertEquals("apple.txt", dialog.targetEntry?.name)
    // A target shows as its path, without a trailing separator.
    assertEquals("$tmp/apple.txt", dialog.pathText())

    // A folder path clears the target; a name in another folder enters that folder.
    field.complete("$tmp/")
    assertNull(dialog.targetEntry)
    field.complete("$tmp/beta/x")
    assertEquals("beta", dialog.currentDirectory()?.name)
    assertTrue(dialog.history.history.hasPrev())
    field.close()

    // On Windows a trailing '/' counts as a separator as well.
    assertTrue("C:/dir/".endsWithValidSeparator(Os.Windows))
    assertTrue("C:\\dir\\".endsWithValidSeparator(Os.Windows))
    assertFalse("/dir\\".endsWithValidSeparator(Os.Linux))
  }
}
