// Stand-in for the host IDE's backend model: external libraries of project roots.
package fleet.common.backend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.serialization.builtins.serializer

/** A library a project root depends on (a JDK, a package...), with its root folders. */
data class ExternalLibraryEntity(override val eid: EID) : Entity {
  val name: String by nameAttr
  val projectRoot: SharedProjectRootEntity by projectRootAttr
  val roots: List<ExternalLibraryRootEntity>
    get() = entities(ExternalLibraryRootEntity.libraryAttr, this).toList()

  companion object : EntityType<ExternalLibraryEntity>(ExternalLibraryEntity::class, ::ExternalLibraryEntity) {
    val nameAttr = requiredValue("name", String.serializer())
    val projectRootAttr = requiredRef<SharedProjectRootEntity>("projectRoot", RefFlags.CASCADE_DELETE_BY)
  }
}

/** One root folder of a library. */
data class ExternalLibraryRootEntity(override val eid: EID) : Entity {
  val library: ExternalLibraryEntity by libraryAttr
  val fileAddress: FileAddress by fileAddressAttr

  companion object : EntityType<ExternalLibraryRootEntity>(ExternalLibraryRootEntity::class, ::ExternalLibraryRootEntity) {
    val libraryAttr = requiredRef<ExternalLibraryEntity>("library", RefFlags.CASCADE_DELETE_BY)
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer())
  }
}

fun ChangeScope.addExternalLibrary(projectRoot: SharedProjectRootEntity, name: String, roots: List<FileAddress>): ExternalLibraryEntity =
  new(ExternalLibraryEntity) {
    it[ExternalLibraryEntity.nameAttr] = name
    it[ExternalLibraryEntity.projectRootAttr] = projectRoot
  }.also { library ->
    roots.forEach { address ->
      new(ExternalLibraryRootEntity) {
        it[ExternalLibraryRootEntity.libraryAttr] = library
        it[ExternalLibraryRootEntity.fileAddressAttr] = address
      }
    }
  }
