/*
 * Database entity that links a file entry being deleted from the tree to the coroutine job doing
 * the deletion.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.frontend.filetree.fsentry.internal.FSEntry
import kotlinx.coroutines.Job

internal data class DeletingFileInTreeEntity(override val eid: Int) : Entity {

  val fsEntry: FSEntry by fsEntryAttr

  val job: Job by JobAttr

  companion object : EntityType<DeletingFileInTreeEntity>(DeletingFileInTreeEntity::class, ::DeletingFileInTreeEntity) {
    /**
     * UNIQUE allows at most one such entity per entry, and CASCADE_DELETE_BY removes it when the
     * referenced entry is deleted.
     */
    val fsEntryAttr = requiredRef<FSEntry>("fsEntry", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)

    /**
     * Declared with requiredTransient, so the job is held as a transient attribute.
     */
    val JobAttr = requiredTransient<Job>("job")
  }

}
