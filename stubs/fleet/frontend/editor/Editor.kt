// Stand-in for the host IDE's editor: a plain editor pane (path and text of the file opened last), new files, name checks.
package fleet.frontend.editor

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.Os
import fleet.common.document.Document
import fleet.common.fs.command
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.topology.Filesystem
import fleet.frontend.navigation.NavigationResult
import fleet.frontend.user.currentUser
import fleet.frontend.util.ValidationError
import fleet.frontend.util.fileError
import fleet.util.EnumSet
import kotlinx.serialization.builtins.serializer

object EditorSettingsKeys {
  /** Files opened by a single click go to a preview tab that the next preview replaces. */
  val previewTab = SettingsKey(
    key = "editor.previewTab",
    defaultValue = true,
    serializer = Boolean.serializer(),
    mergeDefaults = false,
    possibleScopes = EnumSet.of(SettingsLocation.LOCAL),
  )
}

/** The editor pane of the host window: the file navigated to last and its text. */
object HostEditor {
  val file = mutableStateOf<FileAddress?>(null)
  val text = mutableStateOf("")
  /** Whether the file is shown as a preview (opened by moving the selection, not confirmed). */
  val preview = mutableStateOf(false)

  /** Reads [address] into the pane; false when there is no file system for its host. */
  suspend fun open(address: FileAddress, preview: Boolean): Boolean {
    val fs = Filesystem.lookup(address.hostId) ?: return false
    val content = fs.readText(address.path)
    file.value = address
    text.value = content.getOrNull() ?: "(cannot read ${address.path}: ${(content as? fleet.api.RpcResult.Failure)?.error?.message})"
    this.preview.value = preview
    println("[editor] ${if (preview) "preview" else "open"} ${address.path}")
    return true
  }
}

/** An editor of the host; the plain pane is not one, so navigation yields none. */
data class EditorEntity(override val eid: EID) : Entity {
  val document: Document get() = Document(HostEditor.file.value)
}

class EditorLayout(val editor: EditorEntity)

/** The editor layouts showing the result of a navigation: none, the stand-in pane is not an editor entity. */
fun NavigationResult.editorLayouts(): List<EditorLayout> = emptyList()

/** Creates the empty file [address] and its missing folders as one undoable step; the error, if it could not. */
suspend fun createNewFile(address: FileAddress): ValidationError? {
  val error: IOError? = command(null, currentUser(), "Create File") {
    // createFile answers null on success, so a missing file system is told apart first.
    val model = fsModel(address) ?: return@command IOError.NotFound("No file system for ${address.hostId}")
    // Folders named on the way ("sub/page.txt") are made first, in the same undoable step.
    address.path.parent()?.let { parent -> model.createDirectoryAll(parent)?.let { return@command it } }
    model.createFile(address.path)
  }
  return error?.let { fileError(it) }
}

private val windowsReserved = Regex("""[<>:"|?*\u0000-\u001f]""")

/**
 * Checks a name typed for a new file or folder at [newFileAddress]: not empty (unless
 * [allowEmpty]), no characters the OS forbids, not taken ([exists]).
 */
fun validateNewFile(newFileAddress: FileAddress, fileName: String, allowEmpty: Boolean, exists: () -> Boolean): ValidationError? {
  val os = Filesystem.lookup(newFileAddress.hostId)?.os ?: Os.current
  return when {
    fileName.isBlank() && !allowEmpty -> ValidationError("Name cannot be empty")
    '\u0000' in fileName -> ValidationError("Name contains an invalid character")
    os == Os.Windows && windowsReserved.containsMatchIn(fileName) -> ValidationError("Name contains an invalid character")
    fileName.split('/', '\\').any { it == "." || it == ".." } -> ValidationError("Name cannot contain '.' or '..'")
    exists() -> ValidationError("A file or folder with the name '$fileName' already exists")
    else -> null
  }
}
