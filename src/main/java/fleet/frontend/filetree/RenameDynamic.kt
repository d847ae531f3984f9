package fleet.frontend.filetree

import fleet.kernel.plugins.PluginScope
import noria.model.PresenterScope
import noria.model.Requirement
import noria.ui.components.tree.TreeModel

/**
 * Presenter of Rename…: offered for a single writable item other than a workspace root. Performing
 * it turns the item's row into the inline name editor (the root's renamed item); the rename happens
 * when the new name is confirmed.
 */
internal fun PresenterScope.renameDynamic(
  items: Requirement<List<WorkspaceTreeItem>>,
  model: Requirement<TreeModel<WorkspaceTreeItem>>,
  pluginScope: PluginScope,
  onConfirm: () -> Unit,
) {
  val item = getValue(items).singleOrNull()
    ?.takeIf { it.writable && it !is WorkspaceRootTreeItem && it !is NewFileWorkspaceTreeItem }
    ?: return
  callback {
    getValue(model).cancelSearch()
    pluginScope.changeAsync {
      with(item.root) { startRenaming(item) }
    }
    onConfirm()
  }
}
