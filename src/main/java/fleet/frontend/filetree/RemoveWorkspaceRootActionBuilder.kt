/*
 * Builds the action that removes the selected workspace roots from the window, ignoring selected
 * items that are not workspace roots.
 */
package fleet.frontend.filetree

import fleet.frontend.actions.FleetDataKeys
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.Presenter

internal val removeWorkspaceRootBuilder: ActionBuilder.() -> Presenter = {
  val rootsReq = required(WorkspaceTreeDataKeys.TargetTreeItems)
  val treeModelReq = optional(WorkspaceTreeDataKeys.treeModel)
  val windowReq = required(FleetDataKeys.window)
  dynamic {
    val roots = getValue(rootsReq).filterIsInstance<WorkspaceRootTreeItem>()
    if (roots.isNotEmpty()) {
      // The plural name is set only for two or more roots.
      if (roots.size > 1) {
        setName("Remove Folders from Workspace\u2026")
      }
      callback {
        // The tree model is optional, so search is cancelled only when one exists.
        getValue(treeModelReq)?.cancelSearch()
        coroutineScope.launch {
          // Runs in a launched coroutine, so the callback returns before removal ends.
          removeWorkspaceRoots(getValue(windowReq), *roots.toTypedArray())
        }
      }
    }
  }
}
