package fleet.frontend.filetree

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.filetree.fsentry.internal.FSEntry
import kotlinx.coroutines.Job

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
    val renamingItemAttr = optionalTransient<WorkspaceTreeItem>("renamingItem")

    val targetEntryAttr = optionalRef<FSEntry>("targetEntry")

    // The selection loop of a tab lives as long as the tab view, not in the database.
    private val selectionJobs = java.util.concurrent.ConcurrentHashMap<Int, Job>()
  }

  /**
   * when non-null points to the item that should be renamed
   */
  val renamingItem: WorkspaceTreeItem? by renamingItemAttr

  /**
   * when non-null points to a target entry for some action
   */
  val targetEntry: FSEntry? by targetEntryAttr

  /**
   * The keyboard-preview selection loop of this tab (see workspaceTree); one per tab entity.
   */
  var selectionJob: Job?
    get() = selectionJobs[eid]
    set(value) {
      if (value == null) selectionJobs.remove(eid) else selectionJobs[eid] = value
    }
}
