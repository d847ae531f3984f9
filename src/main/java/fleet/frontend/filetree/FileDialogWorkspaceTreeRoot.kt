/*
 * Adapts a file dialog entity to the workspace tree. Fixed flags turn off folder combining, editor
 * opening and root status, and the tree fetches one level at a time. Hidden-file visibility, the
 * item being renamed and the revealed entry are read from or written to the dialog entity. Each
 * write runs in a ChangeScope behind an existence check, so once the dialog is deleted, writes do
 * nothing and getters return false or null.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.compose.theme.components.MenuItem
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FetchRequest
import fleet.frontend.ui.components.actionMenuItem
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.CommonTrigger

internal data class FileDialogWorkspaceTreeRoot(val fileDialogEntity: FileDialogEntity) : WorkspaceTreeRoot {
  override val entity: FileDialogEntity = fileDialogEntity

  override val combineFolders: Boolean = false

  override val openEditorForNewFile: Boolean = false

  /**
   * A deleted dialog entity yields false, so hidden files stay off once the dialog is gone.
   */
  override val showHiddenFiles: Boolean
    get() = fileDialogEntity.takeIf(Entity::exists)?.settings?.showHiddenFiles ?: false

  override val fetchRequest: FetchRequest = FetchRequest.FETCH_SINGLE_LEVEL

  override val showRootsStatus: Boolean = false

  override val cellHighlighting: WorkspaceTreeCellHighlighting =
    WorkspaceTreeCellHighlighting.FILE_ATTRIBUTES

  @Composable
  override fun NoriaContext.menuItems(
    child: WorkspaceTreeItem,
    actionContext: ActionContext,
  ): List<MenuItem> = when (child) {
    is FileWorkspaceTreeItem -> with(WorkspaceTreeActions) {
      // Builds the file-item menu as creation entries, modification entries and copy-paste entries
      // with separators between them; listOfNotNull drops New File when its takeIf returns null.
      listOfNotNull(
        // "New File" is only offered when the dialog accepts files
        actionMenuItem(CommonTrigger.NewFile, actionContext).takeIf { fileDialogEntity.allowFile },
        actionMenuItem(CommonTrigger.NewFolder, actionContext)
      ) +
      MenuItem.Separator +
      modificationContextMenuItems(false, actionContext) +
      MenuItem.Separator +
      copyPasteContextMenuItems(actionContext)
    }
    else ->
      emptyList()
  }

  /**
   * Returns the placeholder item for the entry being created. It returns null when no parent
   * remains, the dialog no longer exists, or the parent is neither a directory item nor an FS
   * service item. For example, a parent file /a/b.txt places the new entry under /a.
   */
  override fun ChangeScope.newFile(parent: WorkspaceTreeItem, directory: Boolean): WorkspaceTreeItem? {
    // a new file next to a non-directory entry goes into that entry's parent
    val fileParent = if (parent is FileWorkspaceTreeItem && parent.deepestEntry !is FSDirectory) parent.parent
                     else parent

    return if (fileParent != null && fileDialogEntity.exists()) {
      // If the resolved parent is a file item whose deepest entry is not a directory, takeIf gives
      // null and no placeholder is made.
      val renamingItem: NewFileWorkspaceTreeItem? = when (fileParent) {
        is FileWorkspaceTreeItem -> fileParent.deepestEntry.takeIf { it is FSDirectory }?.let { parentFsEntry ->
          val root: WorkspaceTreeRoot = fileParent.root
          // Earlier placeholders for this root are deleted first, so this call leaves a single
          // pending new-file entity for the root.
          entities(NewFileInTreeEntity.rootAttr, root).forEach { delete(it) }
          new(NewFileInTreeEntity) {
            val host = fileDialogEntity.history.fs
            it[NewFileInTreeEntity.hostIdAttr] = host.hostId
            it[NewFileInTreeEntity.osAttr] = host.os
            it[NewFileInTreeEntity.parentAttr] = parentFsEntry
            it[NewFileInTreeEntity.rootAttr] = root
            it[NewFileInTreeEntity.directoryAttr] = directory
          }
        }
        is FsServiceWorkspaceTreeItem -> fileParent.root.let { root ->
          entities(NewFileInTreeEntity.rootAttr, root).forEach { delete(it) }
          new(NewFileInTreeEntity) {
            val host = fileDialogEntity.history.fs
            it[NewFileInTreeEntity.hostIdAttr] = host.hostId
            it[NewFileInTreeEntity.osAttr] = host.os
            // Service-level items carry no FS entry, so the placeholder gets a null parent and
            // sits directly under the root.
            it[NewFileInTreeEntity.parentAttr] = null
            it[NewFileInTreeEntity.rootAttr] = root
            it[NewFileInTreeEntity.directoryAttr] = directory
          }
        }
        else -> null
      }?.let {
        // The new item is stored as the renamed item of the dialog reached through the parent's
        // root, which renamedItem then returns.
        val item = NewFileWorkspaceTreeItem(it, directory, fileParent, it.root)
        (parent.root as FileDialogWorkspaceTreeRoot).fileDialogEntity[FileDialogEntity.renamedItemAttr] = item
        item
      }
      renamingItem
    }
    else {
      null
    }
  }

  override fun ChangeScope.startRenaming(item: WorkspaceTreeItem) {
    if (fileDialogEntity.exists()) {
      fileDialogEntity[FileDialogEntity.renamedItemAttr] = item
    }
  }

  override fun ChangeScope.stopRenaming(item: WorkspaceTreeItem) {
    if (fileDialogEntity.exists()) {
      // The field is cleared only on a key match, so stopping a stale item does not cancel a newer
      // rename.
      if (fileDialogEntity.renamedItem?.key == item.key) {
        fileDialogEntity[FileDialogEntity.renamedItemAttr] = null
      }
    }
  }

  override fun ChangeScope.revealEntry(item: WorkspaceTreeItem) {
    if (fileDialogEntity.exists() && item is FileWorkspaceTreeItem) {
      // Stores the item's deepest FS entry as the dialog's target; other item kinds are ignored.
      fileDialogEntity[FileDialogEntity.targetEntryAttr] = item.deepestEntry
    }
  }

  override val renamedItem: WorkspaceTreeItem?
    get() = fileDialogEntity.takeIf(Entity::exists)?.renamedItem
}
