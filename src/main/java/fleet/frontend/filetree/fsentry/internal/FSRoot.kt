/*
 * Ties a root value to the directory entry at its top and to the host it belongs to. The root and
 * host id are stored as serialized values, not references.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.HostId
import fleet.api.Root

data class FSRoot(override val eid: EID) : Entity {

  val root: Root by rootAttr

  val directory: FSDirectory by directoryAttr

  val hostId: HostId by hostIdAttr

  companion object : EntityType<FSRoot>(FSRoot::class, ::FSRoot) {
    val rootAttr: Required<Root> =
      requiredValue("root", Root.serializer())

    val directoryAttr: Required<FSDirectory> =
      requiredRef("directory", RefFlags.UNIQUE)

    val hostIdAttr: Required<HostId> =
      requiredValue("hostId", HostId.serializer(), Indexing.INDEXED)
  }

}
