package fleet.frontend.filetree

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.filetree.fsentry.internal.FSEntry

/**
 * Identified only by eid; both attributes below may be unset.
 */
data class WorkspaceTreeTabEntity(override val eid: Int) : Entity {

  companion object : EntityType<WorkspaceTreeTabEntity>(
    WorkspaceTreeTabEntity::class,
    ::WorkspaceTreeTabEntity,
  ) {

    /**
     * Holds the tree item itself, whereas targetEntry refers to an FSEntry entity.
     */
    val RenamingItemAttr = optionalTransient<WorkspaceTreeItem>("renamingItem")

    val TargetEntryAttr = optionalRef<FSEntry>("targetEntry")
  }

  /**
   * when non-null points to the item that should be renamed
   */
  val renamingItem: WorkspaceTreeItem? by RenamingItemAttr

  /**
   * when non-null points to a target entry for some action
   */
  val targetEntry: FSEntry? by TargetEntryAttr
}
