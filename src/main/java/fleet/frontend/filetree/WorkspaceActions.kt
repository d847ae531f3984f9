/*
 * Builds the file tree's actions and registers them through fileTreeActions: reveal in Files, open
 * in file manager or browser, new folder, delete, remove workspace root, undo/redo and open in
 * associated application. Deletion goes through deleteEntries, which drops nested entries, picks a
 * title and runs the work inside one undoable command. Undo/redo uses FileTreeUndoCallback or,
 * when the newUndoEnabled setting is on, NewUndoCallback. performUndoInFileTree takes the top
 * group of the user's file-tree undo log and passes it to global undo.
 */
package fleet.frontend.filetree

import andel.undo.asUndoStack
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.extension
import fleet.api.parents
import fleet.api.workspace.document.UndoApi
import fleet.common.document.FileTreeUndoGroupView
import fleet.common.document.FileTreeUndoLog
import fleet.common.document.getGlobalUndoModel
import fleet.common.document.resolve
import fleet.common.fs.command
import fleet.common.fs.fsServiceWithHistory
import fleet.common.settings.querySettings
import fleet.common.undo.newUndoEnabled
import fleet.common.undo.service
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.registerKeyBoundableAction
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.layout.WindowEntity
import fleet.frontend.layout.showAlertDialog
import fleet.frontend.ui.gotoPanel.REVEAL_IN_INTERNAL_ACTION_TAG
import fleet.frontend.user.currentUser
import fleet.frontend.workspace.removeWorkspaceRoot
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.misc.frontend.undo.completeGlobalUndo
import fleet.util.text.pluralize
import kotlinx.coroutines.coroutineScope
import noria.model.Action
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.buildAction
import noria.ui.components.AlertDialogAction
import noria.ui.components.AlertDialogActionType

val showInFileManagerAction = buildAction(WorkspaceTreeActionId.ShowInFileManager.id, "Open in File Manager", ShowInFileManagerAction)

/**
 * Matching is exact, so only lowercase "html" or "htm" extensions qualify; "HTML" does not.
 */
internal fun FileAddress.canOpenInBrowser() =
  setOf("html", "htm").contains(extension)

private fun showInBrowserAction(): Action =
  buildAction(WorkspaceTreeActionId.ShowInBrowser.id, "Open in Browser", ShowInBrowserAction)

suspend fun removeWorkspaceRoots(window: WindowEntity, vararg roots: WorkspaceRootTreeItem) {
  // A single root is named in the message; any other count, zero included, shows the number, e.g.
  // "remove 3 folders".
  val (title, message) = if (roots.size == 1) {
    "Remove Folder from Workspace" to "Do you want to remove `${roots.single().name}` from the workspace?"
  }
  else {
    "Remove Folders from Workspace" to "Do you want to remove ${roots.size} folders from the workspace?"
  }
  val result = showAlertDialog(title, message, window, AlertDialogAction.Cancel(), AlertDialogAction.Confirm("Remove", true))
  // Any result other than Confirm, such as Cancel, returns before anything is removed.
  if (result.type != AlertDialogActionType.Confirm) return
  // Roots are removed one at a time, in the order they were passed.
  for (item in roots) {
    removeWorkspaceRoot(item.fileAddress)
  }
}

private val removeWorkspaceRootAction =
  buildAction(WorkspaceTreeActionId.RemoveFile.id, "Remove Folder from Workspace\u2026", removeWorkspaceRootBuilder)

private fun ContributionScope.newFolderAction() =
  buildAction(WorkspaceTreeActionIds.InitFolderCreation.id, "New Folder\u2026") {
    shortcut(CommonTrigger.NewFolder)
    allowSupervisor()
    tags(FILES_TREE_CHANGE_ACTION_TAG)
    val treeModelKey = required(WorkspaceTreeDataKeys.treeModel)
    val items = required(WorkspaceTreeDataKeys.TargetTreeItems)
    dynamic(NewFolderCallback(items, treeModelKey, this@newFolderAction))
  }

private val deleteFileAction =
  buildAction(WorkspaceTreeActionId.DeleteFileOrFolder.id, "Delete\u2026", deleteFileBuilder)

/**
 * Branches are checked in order: 0 files and 3 dirs gives "Delete Folders", while 1 file and 2
 * dirs gives "Delete File" because the third branch looks only at files; 0 files and 0 dirs gives
 * "Delete Files".
 */
internal fun multiDeleteTitle(files: List<FSEntry>, dirs: List<FSEntry>) = when {
  files.isEmpty() && dirs.size == 1 -> "Delete Folder"
  files.isEmpty() && dirs.size > 1 -> "Delete Folders"
  files.size == 1 -> "Delete File"
  else -> "Delete Files"
}

/**
 * Deletes those of the given [entries] that still exist.
 */
internal suspend fun deleteEntries(entries: List<FSEntry>) {
  val existing = entries.filter { it.exists() }

  // Skip entries whose ancestor is deleted as well
  val allFileAddressToEntry = existing.associateBy { it.fileAddress() }
  val fileAddresses = allFileAddressToEntry.keys
  // An entry is kept only if none of its parent addresses is also selected: with /a and /a/b both
  // chosen, only /a is deleted, and that removes /a/b along with it.
  val fileAddressToEntryToDelete = allFileAddressToEntry.filterKeys { it.parents.none { ancestor -> ancestor in fileAddresses } }

  // Anything that is not an FSDirectory counts as a file for the title.
  val (dirs, files) = fileAddressToEntryToDelete.values.partition { it is FSDirectory }
  val commandTitle = multiDeleteTitle(files, dirs)
  // The title comes from the pruned lists and labels the command; the coroutine gets both the
  // pruned map and the original entries.
  command(service(UndoApi)?.api, currentUser(), commandTitle) {
    coroutineScope {
      DeleteEntriesCoroutine(fileAddressToEntryToDelete, entries, this@command, commandTitle)(this)
    }
  }
}

/** We don't support undo for symlinks */
internal suspend fun canUndoDeletion(entry: FSEntry): Boolean {
  val fileAddress = entry.fileAddress()
  // Symlinks are rejected before any history service is looked up.
  if (entry.symlinkTarget != null) return false
  val history = fsServiceWithHistory(fileAddress) ?: return false
  // The result is false when the file system has no history service or the contents are too large
  // to store.
  return !history.isTooLargeToStoreContents(fileAddress.path)
}

internal fun countedTerm(count: Int, term: String): String {
  // For example, countedTerm(3, "file") gives "3 " followed by the pluralized term.
  return if (count == 1) "1 $term" else "$count ${term.pluralize()}"
}

private fun openInAssociatedApplicationAction() =
  buildAction(ActionId("open-in-associated-application"), "Open in Associated Application", openInAssociatedApplicationBuilder)

private fun fileTreeUndoAction(isRedo: Boolean): Action {
  val actionId = ActionId("files/" + (if (isRedo) "redo" else "undo"))
  val title = if (isRedo) "Redo" else "Undo"
  // The setting is read only when the action is built, so a later change does not affect actions
  // that are already registered.
  return if (querySettings(newUndoEnabled, null)) {
    newUndoAction(actionId, title, isRedo)
  }
  else {
    buildAction(actionId, title) {
      // The legacy action needs a tree model in context; the new-undo variant requires no data
      // key.
      required(WorkspaceTreeDataKeys.treeModel)
      shortcut(if (isRedo) CommonTrigger.Redo else CommonTrigger.Undo)
      dynamic(
        FileTreeUndoCallback(title, isRedo)
      )
    }
  }
}

private fun newUndoAction(actionId: ActionId, title: String, isRedo: Boolean): Action {
  return buildAction(actionId, title) {
    shortcut(if (isRedo) CommonTrigger.Redo else CommonTrigger.Undo)
    callback(NewUndoCallback(isRedo))
  }
}

suspend fun performUndoInFileTree() = performUndoInFileTree(isRedo = false)

suspend fun performRedoInFileTree() = performUndoInFileTree(isRedo = true)

internal suspend fun performUndoInFileTree(isRedo: Boolean) {
  val user = currentUser()
  val undoLog = FileTreeUndoLog(user)
  // Undo and redo choose the direction of the stack; when the stack is empty, nothing happens.
  val groupToUndo = undoLog.asUndoStack(isRedo).firstOrNull()?.index
  if (groupToUndo != null) {
    // The group is expected to resolve to a FileTreeUndoGroupView, and the cast throws otherwise.
    val description = (getGlobalUndoModel(user).resolve(groupToUndo) as FileTreeUndoGroupView).description
    // Only this single top group is undone or redone.
    completeGlobalUndo(user, listOf(groupToUndo), null, description, isRedo)
  }
}

private fun showInFilesAction(pluginScope: PluginScope): Action {
  return buildAction(WorkspaceTreeActionId.ShowInFiles.id, "Open in Files Tool") {
    nameAliases("Open in Files", "Reveal in Files", "Select in Files", "Show in Files")
    tags(REVEAL_IN_INTERNAL_ACTION_TAG)

    val window = required(FleetDataKeys.window)
    val fileAddressKey = required(FileAddressForReveal)
    callback(ShowInFilesCallback(fileAddressKey, pluginScope, window))
  }
}

fun ContributionScope.fileTreeActions(pluginScope: PluginScope) {
  // These compact-folder ids are only registered as key-boundable here; they get no action in the
  // list below.
  registerKeyBoundableAction(WorkspaceTreeActionId.NextCompactFolder.id)
  registerKeyBoundableAction(WorkspaceTreeActionId.PreviousCompactFolder.id)

  // Each registration builds its own undo and redo actions, which reads the undo setting at that
  // moment.
  actions(
    showInFilesAction(pluginScope),
    showInFileManagerAction,
    showInBrowserAction(),
    newFolderAction(),
    deleteFileAction,
    removeWorkspaceRootAction,
    fileTreeUndoAction(isRedo = true),
    fileTreeUndoAction(isRedo = false),
    openInAssociatedApplicationAction(),
  )
}
