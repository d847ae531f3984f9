/*
 * Defines the file tree's delete action, which is offered only when some target items are writable
 * and are not workspace roots. Invoking it cancels any tree search, then deletes the selected file
 * entries in a coroutine. If every entry's deletion can be undone, it deletes at once; otherwise
 * an alert dialog describing what will be lost must be confirmed first.
 */
package fleet.frontend.filetree

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.layout.showAlertDialog
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.Presenter
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogActionType

internal val deleteFileBuilder: ActionBuilder.() -> Presenter = {
  allowSupervisor()
  tags(FILES_TREE_CHANGE_ACTION_TAG)
  val treeModelReq = optional(WorkspaceTreeDataKeys.treeModel)
  val itemsReq = required(WorkspaceTreeDataKeys.TargetTreeItems)
  val windowReq = required(FleetDataKeys.window)
  dynamic {
    // Roots and read-only items are dropped, and when nothing remains no callback is registered.
    val items = getValue(itemsReq).filter { it !is WorkspaceRootTreeItem && it.writable }
    if (items.isNotEmpty()) {
      callback {
        getValue(treeModelReq)?.cancelSearch()
        
        coroutineScope.launch {
          // Only file items with a non-null entry are deleted, and other remaining item kinds are
          // ignored.
          val entries = items.filterIsInstance<FileWorkspaceTreeItem>().mapNotNull { it.entry }
          // Entries whose deletion cannot be undone need a confirmation first
          val nonRestorableEntries = entries.filter { !canUndoDeletion(it) }
          if (nonRestorableEntries.isEmpty()) {
            deleteEntries(entries)
            return@launch
          }
          
          // The partition sends directories to dirs and everything else to files. For example, two
          // folders and one file give two dirs and one file.
          val (dirs, files) = entries.partition { it is FSDirectory }
          val title = multiDeleteTitle(files, dirs)
          val cannotBeUndoneMessage = "This action cannot be undone."
          val message = if (entries.size == 1) {
            "Do you want to delete '${entries.single().name}'? $cannotBeUndoneMessage "
          } else if (files.isEmpty() && dirs.isNotEmpty()) {
            "Do you want to delete ${countedTerm(dirs.size, "folder")}? $cannotBeUndoneMessage"
          } else if (files.isNotEmpty() && dirs.isEmpty()) {
            "Do you want to delete ${countedTerm(files.size, "file")}? $cannotBeUndoneMessage"
          } else {
            // In the mixed case, the wording depends only on the non-restorable entries. For
            // example, deleting two folders and three files where only the two folders cannot be
            // undone says it won't be possible to restore 2 folders.
            val restoreMessage = if (nonRestorableEntries.all { it is FSDirectory }) {
              if (nonRestorableEntries.size > 1) "It won't be possible to restore ${nonRestorableEntries.size} folders."
              else "It won't be possible to restore the folder."
            } else {
              "This action cannot be undone."
            }
            "Do you want to delete ${countedTerm(dirs.size, "folder")} and ${countedTerm(files.size, "file")}? $restoreMessage"
          }
          
          // The dialog counts as confirmed only when the Confirm button is chosen; any other
          // result leaves the entries undeleted.
          val isActionConfirmed = showAlertDialog(
            title,
            message,
            getValue(windowReq),
            AlertDialogAction.Cancel(),
            AlertDialogAction.Confirm("Delete", true),
          ).type == AlertDialogActionType.Confirm
          
          if (isActionConfirmed) deleteEntries(entries)
        }
      }
    }
  }
}
