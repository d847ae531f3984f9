/*
 * Lists the file-system entity types, including symlink targets and external library roots, for
 * registration with the database.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object FSDEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> {
    return listOf(SymlinkTargetEntity, FSDirectory, FSRoot, FSFile, FSExternalLibraryRoot)
  }
}
