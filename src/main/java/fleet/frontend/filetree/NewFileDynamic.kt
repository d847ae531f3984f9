package fleet.frontend.filetree

import fleet.kernel.plugins.PluginScope
import noria.model.PresenterScope
import noria.model.Requirement
import noria.ui.components.tree.TreeModel

/**
 * Presenter of New File…: offered for a single target item that may get a child (a folder), or
 * whose parent may (a file: the new file goes beside it), and only in trees that list files.
 * Performing it puts the inline name input under that folder and selects it; the file is created
 * when the name is confirmed.
 */
internal fun PresenterScope.newFileDynamic(
  items: Requirement<List<WorkspaceTreeItem>>,
  options: FilesTreeOptions,
  model: Requirement<TreeModel<WorkspaceTreeItem>>,
  pluginScope: PluginScope,
  onConfirm: () -> Unit,
) {
  if (!options.allowFiles) return
  val selectedItem = getValue(items).singleOrNull() ?: return
  val newRoot = when (selectedItem.expandable) {
    true -> selectedItem.takeIf { selectedItem.allowCreateChild }
    false -> selectedItem.takeIf { selectedItem.parent?.allowCreateChild ?: false }
  } ?: return
  callback {
    val treeModel = getValue(model)
    treeModel.cancelSearch()
    pluginScope.changeAsync {
      val input = with(newRoot.root) { newFile(newRoot, false) }
      // A null result leaves the selection unchanged.
      if (input != null) treeModel.select(input.treePath())
    }
    onConfirm()
  }
}
