/*
 * Entity type for a file entry that adds no attributes beyond those of FSEntry.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType

data class FSFile(override val eid: EID) : FSEntry {

  companion object : EntityType<FSFile>(FSFile::class, ::FSFile, FSEntry)

}
