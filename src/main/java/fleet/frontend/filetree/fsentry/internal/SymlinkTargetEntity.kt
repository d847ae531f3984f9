/*
 * Entity that holds where a symlink points, as an optional reference to a file-tree entry. target
 * reads null when no entry is set.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class SymlinkTargetEntity(override val eid: EID) : Entity {
  val target: FSEntry? by targetAttr

  companion object : EntityType<SymlinkTargetEntity>(SymlinkTargetEntity::class, ::SymlinkTargetEntity) {
    val targetAttr: Optional<FSEntry> = optionalRef("target")
  }
}
