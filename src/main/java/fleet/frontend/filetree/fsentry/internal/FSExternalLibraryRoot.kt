/*
 * Links a shared external library root to the file-tree entry that shows it. Both references are
 * required and deleted by cascade from their targets, so removing either the library root or the
 * entry removes this link.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.backend.ExternalLibraryRootEntity

data class FSExternalLibraryRoot(override val eid: EID) : Entity {
  val sharedLibraryRoot: ExternalLibraryRootEntity by sharedLibraryRootAttr
  val fsEntry: FSEntry by fsEntryAttr

  companion object : EntityType<FSExternalLibraryRoot>(FSExternalLibraryRoot::class, ::FSExternalLibraryRoot) {
    /**
     * UNIQUE means at most one such link can point at a given library root.
     */
    val sharedLibraryRootAttr: Required<ExternalLibraryRootEntity> = requiredRef("sharedLibraryRoot",
                                                                                            RefFlags.UNIQUE,
                                                                                            RefFlags.CASCADE_DELETE_BY)
    val fsEntryAttr: Required<FSEntry> = requiredRef("fsEntry", RefFlags.CASCADE_DELETE_BY)
  }
}
