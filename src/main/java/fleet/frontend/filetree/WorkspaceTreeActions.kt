/*
 * Builds the menu items for the workspace file tree's context menu, grouped into new, open,
 * add/remove folder, rename/delete and clipboard sections. Each function takes the caller's
 * ActionContext and passes it into every item it builds. Most functions use listOfNotNull, so an
 * entry that comes back null, or that fails its takeIf condition, is dropped instead of being
 * shown.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.common.fs.relativePath
import fleet.compose.theme.components.ActionMenuItem
import fleet.compose.theme.components.MenuItem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.navigation.NavigationActionId
import fleet.frontend.places.SearchViewKeys
import fleet.frontend.ui.components.actionMenuItem
import fleet.frontend.ui.gotoPanel.collectRevealInActions
import fleet.frontend.ui.gotoPanel.findInFilesAction
import fleet.plugins.misc.frontend.clipboard.copyFileAction
import fleet.plugins.misc.frontend.clipboard.copyPathAction
import fleet.plugins.misc.frontend.clipboard.copyRelativePathAction
import fleet.plugins.misc.frontend.clipboard.cutFileAction
import fleet.plugins.misc.frontend.clipboard.pasteFileAction
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.model.FleetActionIds

object WorkspaceTreeActions {
  @Composable
  fun NoriaContext.newContextMenuItems(actionContext: ActionContext): List<MenuItem> {
    // actionMenuItem may yield null, so the result can hold two, one or zero items.
    return listOfNotNull(
      actionMenuItem(CommonTrigger.NewFile, actionContext),
      actionMenuItem(CommonTrigger.NewFolder, actionContext)
    )
  }

  /**
   * A directory gets Find in Files plus the Open In group; any other entry, including a null one,
   * gets Open in Split plus the same group.
   */
  @Composable
  internal fun NoriaContext.openContextMenuItems(entry: FSEntry?, actionContext: ActionContext): List<MenuItem> =
    if (entry is FSDirectory) listOfNotNull(
      relativePath(entry.fileAddress(), pathSeparatorAsUnix = true)?.joinToString()?.let { searchQuery ->
        findInFiles(searchQuery, actionContext)
      },
      showInGroup(actionContext)
    )
    else listOfNotNull(
      actionMenuItem(NavigationActionId.NavigateInSplit.id, actionContext, label = "Open in Split"),
      showInGroup(actionContext)
    )

  /**
   * Stores the folder's relative path under SearchViewKeys.path in a copy of the context made by
   * put, so the search action receives it.
   */
  @Composable
  private fun NoriaContext.findInFiles(relativePath: String, actionContext: ActionContext): MenuItem.Action =
    ActionMenuItem(findInFilesAction, actionContext.put(SearchViewKeys.path, relativePath))

  /**
   * Of each triple from collectRevealInActions, only the action and the label are used, and the
   * ShowInFiles action is filtered out.
   */
  @Composable
  private fun NoriaContext.showInGroup(actionContext: ActionContext): MenuItem.Group =
    MenuItem.Group(
      "Open In",
      *actionContext
        .collectRevealInActions()
        .filter { (action, _, _) -> action.identifier != WorkspaceTreeActionId.ShowInFiles.id }
        .map { (action, _, label) -> ActionMenuItem(action, actionContext, label) }
        .toTypedArray()
    )

  /**
   * IN_EMPTY_SPACE counts as set whenever the context holds any value for it. For example, a root
   * with the flag absent gets both Add and Remove, a root or non-root with the flag set gets only
   * Add, and a non-root with the flag absent gets an empty list.
   */
  @Composable
  internal fun NoriaContext.addRemoveFolderMenuItems(isRoot: Boolean, actionContext: ActionContext): List<MenuItem> {
    val inEmptySpace = actionContext.get(IN_EMPTY_SPACE) != null
    // Both items are always composed; only the visible ones are kept.
    return listOfNotNull(
      actionMenuItem(FleetActionIds.AddFolderToWorkspace.id, actionContext).takeIf { isRoot || inEmptySpace },
      actionMenuItem(WorkspaceTreeActionId.RemoveFile.id, actionContext).takeIf { isRoot && !inEmptySpace },
    )
  }

  /**
   * Rename and delete are offered only for non-root items, so a root always gets an empty list.
   */
  @Composable
  fun NoriaContext.modificationContextMenuItems(isRoot: Boolean, actionContext: ActionContext): List<MenuItem> =
    listOfNotNull(
      actionMenuItem(WorkspaceTreeActionIds.InitRename.id, actionContext).takeIf { !isRoot },
      actionMenuItem(WorkspaceTreeActionId.DeleteFileOrFolder.id, actionContext).takeIf { !isRoot },
    )

  /**
   * The order below is the order shown: cut, copy, copy path, copy relative path, paste.
   */
  @Composable
  fun NoriaContext.copyPasteContextMenuItems(actionContext: ActionContext): List<MenuItem> =
    listOfNotNull(
      ActionMenuItem(cutFileAction, actionContext),
      ActionMenuItem(copyFileAction, actionContext),
      ActionMenuItem(copyPathAction(), actionContext),
      ActionMenuItem(copyRelativePathAction(), actionContext),
      ActionMenuItem(pasteFileAction(), actionContext)
    )
}
