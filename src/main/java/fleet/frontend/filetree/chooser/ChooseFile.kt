package fleet.frontend.filetree.chooser

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.resolveChild
import fleet.common.topology.Filesystem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.filetree.fsentry.internal.reifyFsEntry
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.showDialog
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import noria.ui.components.createTextInputData

/**
 * Shows the file dialog on [hostId] and suspends until it closes. Returns the chosen address, or
 * null on Cancel / Escape.
 *
 * [allowFile]: files may be chosen (else folders only); [newFile]: a save dialog whose result is a
 * new file named in the Name input (prefilled with [newFileName]); [confirmName]: text of the
 * confirm button; [initialDirectory]: folder shown first (else the file system roots).
 */
suspend fun chooseFile(
  hostId: HostId,
  confirmName: String,
  allowFile: Boolean,
  newFile: Boolean = false,
  initialDirectory: FileAddress? = null,
  newFileName: String = "",
): FileAddress? {
  val fs = Filesystem.lookup(hostId) ?: return null
  val startDirectory = initialDirectory?.let { reifyFsEntry(fs, it.path, true) } as? FSDirectory
  // Without a start folder the dialog lists the file system roots, so their entries must exist.
  if (startDirectory == null) fs.roots.forEach { reifyFsEntry(fs, ProtocolPath(it, emptyList()), false) }
  val result = CompletableDeferred<FileAddress?>()
  var dialog: DialogEntity<FileDialogEntity>? = null
  val dialogData = change {
    val settings = FileDialogSettingsEntity.all().firstOrNull()
                   ?: new(FileDialogSettingsEntity) { it[FileDialogSettingsEntity.showHiddenFilesAttr] = false }
    val history = new(FileDialogHistory) {
      it[FileDialogHistory.hostIdAttr] = hostId
      it[FileDialogHistory.historyAttr] = History<FSDirectory?>().add(startDirectory)
    }
    new(FileDialogEntity) {
      it[FileDialogEntity.historyAttr] = history
      it[FileDialogEntity.settingsAttr] = settings
      it[FileDialogEntity.allowFileAttr] = allowFile || newFile
      it[FileDialogEntity.newFileAttr] = newFile
      it[FileDialogEntity.confirmNameAttr] = confirmName
      if (newFile) it[FileDialogEntity.newFileNameAttr] = createTextInputData(newFileName)
      it[FileDialogEntity.onCancelAttr] = { result.complete(null) }
      it[FileDialogEntity.onConfirmAttr] = { address -> result.complete(address) }
    }.also { dialog = showDialog(fileDialogKey, it) }
  }
  return try {
    coroutineScope {
      // The host may close the dialog itself (its window's close button deletes it): nothing chosen.
      val closed = launch { queryAsFlow { dialog!!.exists() }.first { !it }; result.complete(null) }
      result.await().also { closed.cancel() }
    }
  }
  finally {
    change { if (dialogData.exists()) delete(dialogData) }
  }
}

/**
 * Address the dialog would return now, or null while nothing valid is chosen. Open dialogs return
 * the target entry (cursor / typed path) or else the folder shown; save dialogs return the Name
 * resolved in the target folder (the folder of a chosen file) or the folder shown.
 */
internal fun FileDialogEntity.chosenAddress(): FileAddress? {
  val target = targetEntry?.takeIf { it.exists() }
  val current = currentDirectory()?.takeIf { it.exists() }
  if (!newFile) return (target ?: current)?.fileAddress()
  val name = newFileName?.content?.takeIf { it.isNotBlank() } ?: return null
  val folder = when (target) {
    null -> current
    is FSDirectory -> target
    else -> target.parent
  }
  return folder?.fileAddress()?.resolveChild(name)
         ?: ProtocolPath.ofOrNull(name, history.fs.os)?.let { FileAddress(history.hostId, it) }
}

/**
 * Confirms the dialog: hands the chosen address to its caller and closes it. Does nothing while a
 * validation error shows or nothing valid is chosen.
 */
internal fun ChangeScope.confirmFileDialog(dialog: DialogEntity<FileDialogEntity>) {
  if (!dialog.exists()) return
  val dialogData = dialog.userEntity
  if (dialogData.targetDirectoryValidationError != null || dialogData.newFileValidationError != null) return
  val address = dialogData.chosenAddress() ?: return
  dialogData.onConfirm?.invoke(address)
  delete(dialog)
}
