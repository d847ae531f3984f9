package fleet.frontend.filetree

import fleet.api.FileAddress
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.kernel.plugins.PluginScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeModel

/**
 * Follow mode: expands, in this tree, the folders the followed tree has open. Folders not loaded
 * yet are loaded first; folders that cannot be found are skipped.
 */
internal suspend fun onFollowingWorkspaceTreeEffect(
  pluginScope: PluginScope,
  openDirectories: List<FileAddress>,
  workspaceTreeModel: TreeModel<WorkspaceTreeItem>,
  treeRootItem: TreeItem<WorkspaceTreeItem>,
) {
  val paths = openDirectories.mapNotNull { address ->
    val entry = entryByFileAddress(address) ?: reifyFsEntryForRevealingInFilesTree(address)
    entry?.let { expandCommand(treeRootItem, it) }
  }
  if (paths.isEmpty()) return
  workspaceTreeModel.state.update { state ->
    // A folder is shown open only when every folder above it is open too.
    state.copy(expansions = paths.fold(state.expansions) { expansions, path ->
      generateSequence(path) { it.parent }.fold(expansions) { acc, p -> acc.add(p) }
    })
  }
}

/**
 * Follow mode: moves the cursor to the followed cursor's entry once it has been loaded.
 */
internal suspend fun onFollowingWorkspaceTreeSaga(
  treeRootItem: TreeItem<WorkspaceTreeItem>,
  openEntity: FileAddress,
  model: TreeModel<WorkspaceTreeItem>,
) {
  val entry = reifyFsEntryForRevealingInFilesTree(openEntity) ?: return
  val path: TreePath = expandCommand(treeRootItem, entry) ?: return
  model.select(path)
}
