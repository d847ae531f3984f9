package fleet.frontend.filetree

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.frontend.filetree.fsentry.internal.FSEntry

/**
 * Marks an entry whose rename is in flight, so following and auto-expansion leave it alone until the
 * renamed entry has been revealed.
 */
data class RenamingFileInTreeEntity(override val eid: Int) : Entity {

  companion object : EntityType<RenamingFileInTreeEntity>(RenamingFileInTreeEntity::class, ::RenamingFileInTreeEntity) {
    val fsEntryAttr = requiredRef<FSEntry>("fsEntry", RefFlags.CASCADE_DELETE_BY)
  }

  val fsEntry: FSEntry by fsEntryAttr
}
