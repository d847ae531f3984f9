/*
 * Builds the context actions for items in the workspace file tree: copy, new file, rename and open
 * in split. Each of the first three is built with buildAction. Each declares the tree data it
 * needs, carries FILES_TREE_CHANGE_ACTION_TAG and allows the supervisor. Each then hands the real
 * work to its matching dynamic function. All four share one onConfirm callback, so the caller can
 * react when an action completes.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.navigation.NavigationActionId
import fleet.frontend.navigation.NavigationDataKeys
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionPresentation
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Propagate
import noria.model.buildAction
import noria.model.performAction

/**
 * Bound to the standard Copy trigger; the selected tree items and the window manager are both
 * declared as required data before the dynamic body uses them.
 */
private fun copyExternalLibraryItemAction(pluginScope: PluginScope, onConfirm: () -> Unit): Action = buildAction(WorkspaceTreeActionIds.CopyName.id, "Copy") {
  shortcut(CommonTrigger.Copy)
  allowSupervisor()
  tags(FILES_TREE_CHANGE_ACTION_TAG)
  val targetItems = required(WorkspaceTreeDataKeys.TargetTreeItems)
  val windowManager = required(CommonDataKeys.windowManagerActionDataKey)
  dynamic { copyExternalLibraryItemDynamic(targetItems, pluginScope, onConfirm, windowManager) }
}

/**
 * onConfirm defaults to a no-op, so callers that need no follow-up can omit it.
 */
private fun newFileAction(
  options: FilesTreeOptions,
  pluginScope: PluginScope,
  onConfirm: () -> Unit = {},
): Action = buildAction(WorkspaceTreeActionIds.InitFileCreation.id, "New File…") {
  shortcut(CommonTrigger.NewFile)
  allowSupervisor()
  tags(FILES_TREE_CHANGE_ACTION_TAG)
  // Unlike copy, file creation also needs the tree model alongside the target items.
  val model = required(WorkspaceTreeDataKeys.treeModel)
  val items = required(WorkspaceTreeDataKeys.TargetTreeItems)
  dynamic {
    newFileDynamic(items, options, model, pluginScope, onConfirm)
  }
}

/**
 * No shortcut is registered, so rename is reached only through its action id or the menu.
 */
private fun renameAction(pluginScope: PluginScope, onConfirm: () -> Unit): Action = buildAction(WorkspaceTreeActionIds.InitRename.id, "Rename…") {
  allowSupervisor()
  tags(FILES_TREE_CHANGE_ACTION_TAG)
  val model = required(WorkspaceTreeDataKeys.treeModel)
  val items = required(WorkspaceTreeDataKeys.TargetTreeItems)
  dynamic {
    renameDynamic(items, model, pluginScope, onConfirm)
  }
}

/**
 * Reads LocalPluginScope, so this must be called during composition.
 */
@Composable
fun NoriaContext.createWorkspaceItemContextActions(options: FilesTreeOptions, onConfirm: () -> Unit = {}): List<Action> {
  val pluginScope = LocalPluginScope.current
  return listOfNotNull(
    copyExternalLibraryItemAction(pluginScope, onConfirm),
    newFileAction(options, pluginScope, onConfirm),
    renameAction(pluginScope, onConfirm),
    // Opens the navigation target in a split; onConfirm runs only when the navigation handled it
    Action(
      WorkspaceTreeActionIds.OpenInSplit.id,
      setOf(NavigationDataKeys.navigationData),
      ActionPresentation("Open in Split"),
      triggers = setOf(CommonTrigger.AlternativeConfirm),
    ) { actionContext ->
      performAction(actionContext, NavigationActionId.NavigateInSplit.id).also { result ->
        if (result == Propagate.STOP) {
          onConfirm()
        }
      }
    },
  )
}
