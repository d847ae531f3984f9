// Stand-in for the host IDE's topology: the registry of the workspace's file systems.
package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.kernel.rete.Query
import fleet.kernel.rete.each
import fleet.kernel.rete.map

/** A file system known to the workspace; the host registers the local one at start. */
data class FilesystemEntity(override val eid: EID) : Entity {
  val filesystem: Filesystem by filesystemAttr

  companion object : EntityType<FilesystemEntity>(FilesystemEntity::class, ::FilesystemEntity) {
    val filesystemAttr = requiredTransient<Filesystem>("filesystem")
    val hostIdAttr = requiredValue("hostId", HostId.serializer(), Indexing.UNIQUE)
  }
}

fun ChangeScope.registerFilesystem(fs: Filesystem): FilesystemEntity =
  FilesystemEntity.hostIdAttr.entity(fs.hostId) ?: new(FilesystemEntity) {
    it[FilesystemEntity.filesystemAttr] = fs
    it[FilesystemEntity.hostIdAttr] = fs.hostId
  }

fun Filesystem.Companion.all(): List<Filesystem> = FilesystemEntity.all().map { it.filesystem }

/** The registered file systems, as a stream that workers follow. */
fun Filesystem.Companion.each(): Query<Filesystem> = FilesystemEntity.each().map { it.filesystem }
