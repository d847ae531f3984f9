// Stand-in for the host IDE's common model: the entity types the host registers at start.
package fleet.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.common.backend.ExternalLibraryEntity
import fleet.common.backend.ExternalLibraryRootEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.FilesystemEntity

object CommonEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(
    FilesystemEntity,
    SharedWorkspaceRootEntity,
    SharedProjectRootEntity,
    SharedProjectRootStatusEntity,
    ExternalLibraryEntity,
    ExternalLibraryRootEntity,
  )
}

/** Usage statistics: this host collects none. */
fun log(event: Any?, source: Any?, fileType: Any?, origin: Any?) {}
