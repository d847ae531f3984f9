package fleet.frontend.filetree

import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.kernel.plugins.PluginScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeModel

// prepare the tree for being tracked (expand and select the currently tracked file) then, set this info to null in the WorkspaceTreeTabEntity
internal class ExpandAndSelectTarget(
  private val workspaceTreeModel: TreeModel<WorkspaceTreeItem>,
  private val targetEntry: FSEntry?,
  private val pluginScope: PluginScope,
  private val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
) {
  operator fun invoke() {
    // A null path means there is nothing to select, and targetEntry stays set.
    val path: TreePath? = expandCommand(workspaceTreeModel.root, targetEntry)
    if (path != null) {
      // The change runs later, so ClearTargetEntry checks again that the target is unchanged.
      pluginScope.changeAsync {
        ClearTargetEntry(workspaceTreeTabEntity, targetEntry, workspaceTreeModel, path).invoke(this)
      }
    }
  }
}
