/*
 * Database entity pairing one menu extender with an integer priority, set through the companion's
 * attributes and read back through the delegated properties.
 */
package fleet.frontend.filetree.extension.internal

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import kotlinx.serialization.builtins.serializer

data class FilesTreeMenuExtenderEntity(override val eid: EID) : Entity {
  companion object : EntityType<FilesTreeMenuExtenderEntity>(
    FilesTreeMenuExtenderEntity::class,
    ::FilesTreeMenuExtenderEntity
  ) {
    /**
     * The extender object is held without a serializer, unlike the priority.
     */
    val extenderAttr = requiredTransient<FilesTreeMenuExtender>("extender")
    val priorityAttr = requiredValue("priority", Int.serializer())
  }

  val extender: FilesTreeMenuExtender by extenderAttr
  val priority: Int by priorityAttr
}
