package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.common.topology.Filesystem
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.reifyFsEntry
import fleet.kernel.change

/**
 * Loads the entry of [fileAddress] and the folders above it, so the tree can show a path down to
 * it. Null when its file system is unknown or the path does not exist.
 */
suspend fun reifyFsEntryForRevealingInFilesTree(fileAddress: FileAddress): FSEntry? {
  val fs = Filesystem.lookup(fileAddress.hostId) ?: return null
  return reifyFsEntry(fs, fileAddress.path, true)
}

/**
 * Makes this entry the target of the files tab: the tree expands down to it and selects it
 * (WorkspaceTreeBackgroundEffect).
 */
suspend fun FSEntry.revealInFilesTree(workspaceTreeTabEntity: WorkspaceTreeTabEntity) {
  val entry = this
  change {
    if (workspaceTreeTabEntity.exists() && entry.exists()) {
      workspaceTreeTabEntity[WorkspaceTreeTabEntity.targetEntryAttr] = entry
    }
  }
}
