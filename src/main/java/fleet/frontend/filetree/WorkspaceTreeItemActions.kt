package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.frontend.actions.tabGroup
import fleet.frontend.actions.windowEntity
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.FSFile
import fleet.frontend.filetree.fsentry.internal.scheduleFetching
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate
import noria.model.ActionContext

/**
 * Expanding a folder loads its children (once, or again when they are stale).
 */
internal suspend fun expandAction(directory: FSDirectory, item: FileWorkspaceTreeItemImpl) {
  if (directory.exists()) {
    scheduleFetching(directory, item.root.fetchRequest)
  }
}

/**
 * Enter or the open click: a file opens in a regular (not preview) editor tab with focus, a folder
 * loads its children (the tree toggles it itself).
 */
internal suspend fun confirmAction(context: ActionContext, entry: FSEntry, item: FileWorkspaceTreeItemImpl) {
  when (entry) {
    is FSDirectory -> expandAction(entry, item)
    is FSFile -> item.navigate(entry, ShowOpts(entryPreview = false,
                                               requestFocus = true,
                                               reuseExisting = true,
                                               tabGroup = context.tabGroup,
                                               window = context.windowEntity))
  }
}

/**
 * Opens the file an item id stands for; false for items that are not files.
 * With keepFocus the tree keeps the keyboard focus (preview while moving the selection); unpin
 * opens it as a regular tab instead of a preview.
 */
internal suspend fun performItemNavigation(id: WorkspaceTreeItem.Id, keepFocus: Boolean, unpin: Boolean): Boolean {
  val fileAddress = id.fileAddress ?: return false
  navigate(fileAddress, showOpts = ShowOpts(entryPreview = !unpin,
                                            requestFocus = !keepFocus,
                                            reuseExisting = true))
  return true
}
