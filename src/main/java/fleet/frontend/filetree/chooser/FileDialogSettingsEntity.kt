package fleet.frontend.filetree.chooser

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer

/**
 * Dialog settings shared by all file dialogs of the session (one entity, created by the first
 * dialog), so "Show Hidden Files" stays as the user left it.
 */
data class FileDialogSettingsEntity(override val eid: Int) : Entity {
  val showHiddenFiles: Boolean by showHiddenFilesAttr

  companion object : EntityType<FileDialogSettingsEntity>(FileDialogSettingsEntity::class, ::FileDialogSettingsEntity) {
    val showHiddenFilesAttr = requiredValue("showHiddenFiles", Boolean.serializer())
  }
}
