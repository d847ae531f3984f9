// Stand-in for the host IDE's workspace model: workspace roots and project roots.
package fleet.common.fs

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.ProjectRootStatus
import fleet.api.name
import fleet.api.startsWith
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A folder the user added to the workspace; the Files view shows one root per entity. */
data class SharedWorkspaceRootEntity(override val eid: EID) : Entity {
  val dirAddress: FileAddress by dirAddressAttr
  val presentableName: String by presentableNameAttr

  companion object : EntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val dirAddressAttr = requiredValue("dirAddress", FileAddress.serializer(), Indexing.UNIQUE)
    val presentableNameAttr = requiredValue("presentableName", String.serializer())
  }
}

/** Adds [dir] as a workspace root (or returns the root it already is). */
fun ChangeScope.addWorkspaceRoot(dir: FileAddress, presentableName: String = dir.name): SharedWorkspaceRootEntity =
  SharedWorkspaceRootEntity.dirAddressAttr.entity(dir) ?: new(SharedWorkspaceRootEntity) {
    it[SharedWorkspaceRootEntity.dirAddressAttr] = dir
    it[SharedWorkspaceRootEntity.presentableNameAttr] = presentableName
  }

@Serializable
data class ProjectRootTag(val label: String)

/** A project (build model) found by the backend in a workspace root. */
data class SharedProjectRootEntity(override val eid: EID) : Entity {
  val fileAddress: FileAddress by fileAddressAttr
  val tag: ProjectRootTag by tagAttr
  val workspaceRoot: SharedWorkspaceRootEntity by workspaceRootAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
    val tagAttr = requiredValue("tag", ProjectRootTag.serializer())
    val workspaceRootAttr = requiredRef<SharedWorkspaceRootEntity>("workspaceRoot", RefFlags.CASCADE_DELETE_BY)
  }
}

/** One status a backend service reports for a project root. */
data class SharedProjectRootStatusEntity(override val eid: EID) : Entity {
  val root: SharedProjectRootEntity by rootAttr
  val status: ProjectRootStatus by statusAttr

  companion object : EntityType<SharedProjectRootStatusEntity>(SharedProjectRootStatusEntity::class, ::SharedProjectRootStatusEntity) {
    val rootAttr = requiredRef<SharedProjectRootEntity>("root", RefFlags.CASCADE_DELETE_BY)
    val statusAttr = requiredTransient<ProjectRootStatus>("status")
  }
}

val SharedWorkspaceRootEntity.projectRoots: List<SharedProjectRootEntity>
  get() = entities(SharedProjectRootEntity.workspaceRootAttr, this).toList()

fun ChangeScope.addProjectRoot(workspaceRoot: SharedWorkspaceRootEntity, label: String, statuses: List<ProjectRootStatus>): SharedProjectRootEntity =
  new(SharedProjectRootEntity) {
    it[SharedProjectRootEntity.fileAddressAttr] = workspaceRoot.dirAddress
    it[SharedProjectRootEntity.tagAttr] = ProjectRootTag(label)
    it[SharedProjectRootEntity.workspaceRootAttr] = workspaceRoot
  }.also { projectRoot ->
    statuses.forEach { status ->
      new(SharedProjectRootStatusEntity) {
        it[SharedProjectRootStatusEntity.rootAttr] = projectRoot
        it[SharedProjectRootStatusEntity.statusAttr] = status
      }
    }
  }

/** A path below a workspace root, written with '/' or the OS separator. */
data class RelativePath(val components: List<String>, val separator: String) {
  fun joinToString(): String = components.joinToString(separator)
}

/** [fileAddress] relative to the workspace root that holds it; null outside every root. */
fun relativePath(fileAddress: FileAddress, pathSeparatorAsUnix: Boolean): RelativePath? {
  val root = SharedWorkspaceRootEntity.all()
    .filter { fileAddress.startsWith(it.dirAddress) }
    .maxByOrNull { it.dirAddress.path.components.size } ?: return null
  val separator = if (pathSeparatorAsUnix || !fileAddress.path.root.name.endsWith('\\')) "/" else "\\"
  return RelativePath(fileAddress.path.components.drop(root.dirAddress.path.components.size), separator)
}
