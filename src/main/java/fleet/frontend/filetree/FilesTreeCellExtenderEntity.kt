package fleet.frontend.filetree

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress

/**
 * Lets other plug-ins add content to the right side of file rows.
 */
interface FilesTreeCellExtender {
  /**
   * Content for the row of [fileAddress]; null or empty adds nothing.
   */
  suspend fun rightContent(fileAddress: FileAddress): List<RightContentData>?
}

data class FilesTreeCellExtenderEntity(override val eid: Int) : Entity {

  companion object : EntityType<FilesTreeCellExtenderEntity>(FilesTreeCellExtenderEntity::class, ::FilesTreeCellExtenderEntity) {
    val extenderAttr = requiredTransient<FilesTreeCellExtender>("extender")
  }

  val extender: FilesTreeCellExtender by extenderAttr
}

