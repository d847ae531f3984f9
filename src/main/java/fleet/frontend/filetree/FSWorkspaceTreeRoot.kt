/*
 * Supplies the root behaviour for a filesystem-backed workspace tree tab: fixed display flags,
 * context menus chosen by item kind, and edits to the tab entity made inside a ChangeScope.
 * newFile finds a directory to create in, replaces any pending new-file entity for that root, and
 * stores the resulting item as the tab's renaming item. startRenaming and stopRenaming set and
 * clear that same attribute, and renamedItem reads it back. The renaming, reveal and read paths
 * check that the tab entity still exists, so calls made after the tab is gone do nothing or return
 * null.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.common.topology.Filesystem
import fleet.compose.theme.components.ActionMenuItem
import fleet.compose.theme.components.MenuItem
import fleet.frontend.filetree.extension.internal.filesTreeExtensionMenuItems
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FetchRequest
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.settings.queryFrontendSettings
import fleet.plugins.misc.frontend.clipboard.copyFileAction

import noria.NoriaContext
import noria.model.ActionContext

internal data class FSWorkspaceTreeRoot(
  val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
) : WorkspaceTreeRoot {

  override val entity: WorkspaceTreeTabEntity = workspaceTreeTabEntity
  override val fetchRequest: FetchRequest = FetchRequest.FETCH_WHILE_SINGLE_CHILD
  // RootStatusTail keeps only failed statuses outside internal mode, so a failed root shows there too.
  override val showRootsStatus: Boolean = true
  override val openEditorForNewFile: Boolean = true
  override val showHiddenFiles: Boolean = true
  /**
   * Read from the frontend settings on every access rather than stored, so a changed
   * compact-directories setting applies without rebuilding the root.
   */
  override val combineFolders: Boolean
    get() = queryFrontendSettings(WorkspaceTreeSettingsKeys.compactDirectories)
  override val cellHighlighting: WorkspaceTreeCellHighlighting = WorkspaceTreeCellHighlighting.DEFAULT

  @Composable
  override fun NoriaContext.menuItems(child: WorkspaceTreeItem, actionContext: ActionContext): List<MenuItem> =
    when (child) {
      is FileWorkspaceTreeItem -> with(WorkspaceTreeActions) {
        // Groups are joined with separators in a fixed order, and the WorkspaceRootTreeItem check
        // tells the add/remove and modification groups whether the clicked item is a workspace
        // root.
        newContextMenuItems(actionContext) +
        MenuItem.Separator +
        addRemoveFolderMenuItems(child is WorkspaceRootTreeItem, actionContext) +
        MenuItem.Separator +
        openContextMenuItems(child.deepestEntry, actionContext) +
        MenuItem.Separator +
        modificationContextMenuItems(child is WorkspaceRootTreeItem, actionContext) +
        MenuItem.Separator +
        copyPasteContextMenuItems(actionContext) +
        MenuItem.Separator +
        filesTreeExtensionMenuItems(actionContext)
      }
      is ExternalLibraryTreeItem -> listOfNotNull(ActionMenuItem(copyFileAction, actionContext))
      else -> emptyList()
    }

  override fun ChangeScope.newFile(parent: WorkspaceTreeItem, directory: Boolean): WorkspaceTreeItem? {
    // A target that is not a directory is swapped for its parent, so creating from a file puts the
    // new entry beside it; for example, a file inside src yields src as the parent.
    val parent = when {
      parent is FileWorkspaceTreeItem && parent.deepestEntry !is FSDirectory -> parent.parent
      else -> parent
    }
    return when (parent) {
      is FileWorkspaceTreeItem -> {
        val parentFsEntry = parent.deepestEntry
        // Yields null when there is no deepest entry, when Filesystem.lookup finds nothing for the
        // entry's host, or when the entry is not a directory.
        parentFsEntry
          ?.let { Filesystem.lookup(parentFsEntry.fileAddress().hostId) }
          ?.takeIf { parentFsEntry is FSDirectory }?.let { fileService ->
            val root = parent.root
            // only one pending new-file entry per root
            entities(NewFileInTreeEntity.rootAttr, root).forEach { delete(it) }
            // The entity records host, OS, parent directory, root and the directory flag; the item
            // built from it takes a combined folder's delegate as its parent and is stored as the
            // tab's renaming item.
            new(NewFileInTreeEntity) {
              it[NewFileInTreeEntity.hostIdAttr] = fileService.hostId
              it[NewFileInTreeEntity.osAttr] = fileService.os
              it[NewFileInTreeEntity.parentAttr] = parentFsEntry
              it[NewFileInTreeEntity.rootAttr] = root
              it[NewFileInTreeEntity.directoryAttr] = directory
            }.let { newFileInTreeEntity ->
              NewFileWorkspaceTreeItem(
                entity = newFileInTreeEntity,
                directory = directory,
                _parent = when (parent) {
                  is CombinedFolderWorkspaceTreeItem -> parent.delegate
                  else -> parent
                },
                root = root
              ).also { renamingItem ->
                entity[WorkspaceTreeTabEntity.renamingItemAttr] = renamingItem
              }
            }
          }
      }
      else -> null
    }

  }

  override fun ChangeScope.startRenaming(item: WorkspaceTreeItem) {
    if (entity.exists()) {
      entity[WorkspaceTreeTabEntity.renamingItemAttr] = item
    }
  }

  override fun ChangeScope.stopRenaming(item: WorkspaceTreeItem) {
    if (entity.exists()) {
      // Keys are compared, so only a stop for the item currently being renamed clears the state; a
      // late stop for some other item leaves it in place.
      if (item.key == entity.renamingItem?.key) {
        entity[WorkspaceTreeTabEntity.renamingItemAttr] = null
      }
    }
  }


  override fun ChangeScope.revealEntry(item: WorkspaceTreeItem) {
    if (entity.exists() && item is FileWorkspaceTreeItem) {
      // The deepest entry is stored, not the tree item itself, so the reveal target is a
      // filesystem entry.
      entity[WorkspaceTreeTabEntity.targetEntryAttr] = item.deepestEntry
    }
  }

  /**
   * Returns null once the tab entity no longer exists, instead of reading an attribute from a
   * missing entity.
   */
  override val renamedItem: WorkspaceTreeItem?
    get() =
      if (entity.exists()) {
        entity.renamingItem
      }
      else {
        null
      }
}
