package fleet.frontend.filetree.chooser

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.api.FileAddress
import fleet.frontend.DialogKey
import fleet.frontend.filetree.WorkspaceTreeItem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.util.ValidationError
import kotlinx.serialization.builtins.serializer
import noria.model.components.TextInputData

/**
 * State of one open file dialog (the user entity of the host's DialogEntity): what the caller asked
 * for, the folder history, the entry chosen so far and the validation errors shown.
 */
data class FileDialogEntity(override val eid: Int) : Entity {
  val history: FileDialogHistory by historyAttr
  val settings: FileDialogSettingsEntity by settingsAttr

  /** Files may be chosen; otherwise only folders are offered. */
  val allowFile: Boolean by allowFileAttr

  /** A save dialog: the result is a new file named in the Name input. */
  val newFile: Boolean by newFileAttr

  /** Text of the confirm button, given by the caller. */
  val confirmName: String by confirmNameAttr

  val newFileName: TextInputData? by newFileNameAttr
  val newFileValidationError: ValidationError? by newFileValidationErrorAttr
  val targetDirectoryValidationError: ValidationError? by targetDirectoryValidationErrorAttr

  /** Entry under the cursor or typed in the path field; null means the current folder itself. */
  internal val targetEntry: FSEntry? by targetEntryAttr
  val renamedItem: WorkspaceTreeItem? by renamedItemAttr

  /** Called (inside a change) when the dialog is closed without a choice. */
  val onCancel: (() -> Unit)? by onCancelAttr

  /** Called (inside a change) with the chosen address when the dialog is confirmed. */
  val onConfirm: ((FileAddress) -> Unit)? by onConfirmAttr

  companion object : EntityType<FileDialogEntity>(FileDialogEntity::class, ::FileDialogEntity) {
    val historyAttr = requiredRef<FileDialogHistory>("history", RefFlags.CASCADE_DELETE)
    val settingsAttr = requiredRef<FileDialogSettingsEntity>("settings")
    val allowFileAttr = requiredValue("allowFile", Boolean.serializer())
    val newFileAttr = requiredValue("newFile", Boolean.serializer())
    val confirmNameAttr = requiredValue("confirmName", String.serializer())
    val newFileNameAttr = optionalTransient<TextInputData>("newFileName")
    val newFileValidationErrorAttr = optionalTransient<ValidationError>("newFileValidationError")
    val targetDirectoryValidationErrorAttr = optionalTransient<ValidationError>("targetDirectoryValidationError")
    internal val targetEntryAttr = optionalRef<FSEntry>("targetEntry")
    val renamedItemAttr = optionalTransient<WorkspaceTreeItem>("renamedItem")
    val onCancelAttr = optionalTransient<() -> Unit>("onCancel")
    val onConfirmAttr = optionalTransient<(FileAddress) -> Unit>("onConfirm")
  }
}

/**
 * Folder the dialog shows: the current entry of its history (null at the host level).
 */
internal fun FileDialogEntity.currentDirectory(): FSDirectory? = history.history.current()

@JvmName("currentDirectoryOf")
internal fun currentDirectory(dialog: FileDialogEntity): FSDirectory? = dialog.currentDirectory()

/**
 * Key of per-dialog UI state: a new dialog (new entity) starts with fresh state.
 */
val FileDialogEntity.identity: Any
  get() = eid

val fileDialogKey: DialogKey<FileDialogEntity> = DialogKey("fileDialog")

object FileDialogEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> =
    listOf(FileDialogSettingsEntity, FileDialogHistory, FileDialogEntity)
}
