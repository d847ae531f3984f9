package fleet.frontend.filetree

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

/**
 * Entity types of the files tree itself (tabs, pending creations, renames, deletions, cell
 * extenders).
 */
object FilesTreeEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(
    WorkspaceTreeTabEntity,
    NewFileInTreeEntity,
    RenamingFileInTreeEntity,
    DeletingFileInTreeEntity,
    FilesTreeCellExtenderEntity,
  )
}
