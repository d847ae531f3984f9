// Stand-in for the host IDE's clipboard plug-in: cut / copy / paste of files, copying paths, pasting moved or copied files.
package fleet.plugins.misc.frontend.clipboard

import androidx.compose.runtime.mutableStateOf
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.exists
import fleet.api.name
import fleet.api.parent
import fleet.api.resolveChild
import fleet.api.startsWith
import fleet.common.fs.command
import fleet.common.fs.relativePath
import fleet.common.topology.Filesystem
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.navigation.navigate
import fleet.frontend.user.currentUser
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.frontend.api.WorkspaceTreeLocation
import fleet.navigation.frontend.api.workspaceTreeViewTypeId
import kotlinx.coroutines.launch
import noria.model.Action
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.buildAction
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** Files cut or copied in the IDE, waiting to be pasted; [cut] moves them on paste. */
object FileClipboard {
  val files = mutableStateOf<List<FileAddress>>(emptyList())
  val cut = mutableStateOf(false)
  /** The text last put on the clipboard (also on the system clipboard when there is one). */
  val text = mutableStateOf<String?>(null)

  fun putText(text: String) {
    this.text.value = text
    try {
      Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
    catch (e: Exception) {
      // No system clipboard (headless): the text stays in the IDE's own clipboard.
    }
    println("[clipboard] $text")
  }
}

private fun filesAction(id: String, title: String, trigger: CommonTrigger?, perform: (List<FileAddress>) -> Unit): Action =
  buildAction(ActionId(id), title) {
    trigger?.let { shortcut(it) }
    val files = required(FleetDataKeys.files)
    dynamic {
      val addresses = getValue(files).map { it.fileAddress }
      if (addresses.isEmpty()) setHidden(true)
      else callback { perform(addresses) }
    }
  }

val copyFileAction: Action = filesAction("clipboard.copy", "Copy", CommonTrigger.Copy) { files ->
  FileClipboard.files.value = files
  FileClipboard.cut.value = false
  FileClipboard.putText(files.joinToString("\n") { it.path.joinToString() })
}

val cutFileAction: Action = filesAction("clipboard.cut", "Cut", null) { files ->
  FileClipboard.files.value = files
  FileClipboard.cut.value = true
  FileClipboard.putText(files.joinToString("\n") { it.path.joinToString() })
}

fun copyPathAction(): Action = filesAction("clipboard.copy.path", "Copy Path", null) { files ->
  FileClipboard.putText(files.joinToString("\n") { it.path.joinToString() })
}

fun copyRelativePathAction(): Action = filesAction("clipboard.copy.relative.path", "Copy Relative Path", null) { files ->
  FileClipboard.putText(files.joinToString("\n") { relativePath(it, pathSeparatorAsUnix = false)?.joinToString() ?: it.path.joinToString() })
}

/** Pastes the files on the clipboard into the folder of the context (or the folder of the context file). */
fun pasteFileAction(): Action = buildAction(ActionId("clipboard.paste"), "Paste") {
  val files = required(FleetDataKeys.files)
  dynamic {
    val target = getValue(files).firstOrNull()
    val clipboard = FileClipboard.files.value
    if (target == null) setHidden(true)
    else if (clipboard.isEmpty()) setEnabled(false)
    else callback {
      val folder = if (target.fileType == ContextFileType.Directory) target.fileAddress else target.fileAddress.parent() ?: target.fileAddress
      val move = FileClipboard.cut.value
      if (move) FileClipboard.files.value = emptyList()
      coroutineScope.launch { pasteFilesAndRevealInFilesTree(clipboard, folder, move) }
    }
  }
}

/** A name for a copy of [name] in [folder] that is not taken yet: "a copy.txt", "a copy 2.txt" ... */
private suspend fun freeCopyName(fs: Filesystem, folder: FileAddress, name: String): String {
  val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
  val (base, extension) = name.substring(0, dot) to name.substring(dot)
  var candidate = "$base copy$extension"
  var n = 2
  while (fs.exists(folder.resolveChild(candidate).path)) candidate = "$base copy ${n++}$extension"
  return candidate
}

/**
 * Moves ([move]) or copies [files] into the folder [target] as one undoable step, then reveals the
 * last pasted entry in the Files view. Copies into the folder a file is already in get a free name;
 * a folder is never moved or copied into itself.
 */
suspend fun pasteFilesAndRevealInFilesTree(files: List<FileAddress>, target: FileAddress, move: Boolean) {
  val targetFs = Filesystem.lookup(target.hostId) ?: return
  var last: FileAddress? = null
  val error = command(null, currentUser(), if (move) "Move" else "Copy") {
    val model = fsModel(target) ?: return@command IOError.NotFound("No file system for ${target.hostId}")
    for (file in files) {
      if (target.startsWith(file)) {
        println("[paste] skipped ${file.path}: cannot paste a folder into itself")
        continue
      }
      val sourceFs = Filesystem.lookup(file.hostId) ?: continue
      var destination = target.resolveChild(file.name)
      if (destination == file) {
        if (move) continue
        destination = target.resolveChild(freeCopyName(targetFs, target, file.name))
      }
      val failed = if (move && file.hostId == target.hostId) model.moveFile(file.path, destination.path, OpenMode.New)
                   else model.copyFromOther(sourceFs, file.path, destination.path, OpenMode.New)
                          ?: if (move) fsModel(file)?.deleteDirectoryRecursively(file.path) else null
      if (failed != null) return@command failed
      last = destination
    }
    null
  }
  if (error != null) println("[notification] ${if (move) "Move" else "Copy"} failed: ${error.message}")
  last?.let { navigate(ViewLocation(workspaceTreeViewTypeId, WorkspaceTreeLocation.FileAddress(it)), ShowOpts(requestFocus = false)) }
}
