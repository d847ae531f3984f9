package fleet.frontend.filetree

import noria.model.DataKey
import noria.ui.components.tree.TreeModel

/**
 * Action and focus data published by the files tree.
 */
object WorkspaceTreeDataKeys {
  val treeModel: DataKey<TreeModel<WorkspaceTreeItem>> = DataKey("workspace.tree.model")
  val selectedTreeItems: DataKey<List<WorkspaceTreeItem>> = DataKey("workspace.tree.selected.items")
  val cursorTreeItem: DataKey<WorkspaceTreeItem?> = DataKey("workspace.tree.cursor.item")

  /**
   * Items an action works on: the selection when the cursor is in it, the cursor item otherwise.
   */
  val TargetTreeItems: DataKey<List<WorkspaceTreeItem>> = DataKey("workspace.tree.target.items")
}
