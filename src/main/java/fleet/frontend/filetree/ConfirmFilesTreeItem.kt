/*
 * Confirms an item picked in the file dialog tree: a directory is entered through
 * FilesTreeChangeDirectory, while a file is recorded through FilesTreeChangeFile and then the
 * dialog is confirmed.
 */
package fleet.frontend.filetree

import fleet.kernel.change
import noria.model.performAction

internal suspend fun confirmFilesTreeItem(
  item: WorkspaceTreeItem,
  actionContext: noria.model.ActionContext,
  dialogData: fleet.frontend.filetree.chooser.FileDialogEntity,
): Unit {
  if (item is fleet.frontend.filetree.FileWorkspaceTreeItem) {
    val entry = item.entry
    when {
      entry is fleet.frontend.filetree.fsentry.internal.FSDirectory -> {
        change(fleet.frontend.filetree.FilesTreeChangeDirectory(dialogData, entry))
      }
      else -> {
        if (entry is fleet.frontend.filetree.fsentry.internal.FSFile) {
          change(fleet.frontend.filetree.FilesTreeChangeFile(dialogData, entry))
          // Only files confirm the dialog, and only after their change is applied; entering a
          // directory leaves the dialog open.
          performAction(actionContext, noria.model.CommonTrigger.ConfirmDialog)
        }
      }
    }
  }
}
