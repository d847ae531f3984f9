/*
 * Renders one files-tree row by delegating to renderWorkspaceItem with the captured item and
 * options plus the path and opts supplied on each call, inside an entered scope.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

internal class TreeItemRender(
  private val item: WorkspaceTreeItem,
  private val filesTreeOptions: FilesTreeOptions,
) {
  @Composable
  operator fun invoke(thisTreeItem: NoriaContext, path: TreePath, opts: TreeItemOpts) {
    thisTreeItem.RTenterScope(246)
    thisTreeItem.renderWorkspaceItem(
      item,
      path,
      opts,
      filesTreeOptions,
    )
    // Closes the scope entered above, only after the row has been rendered.
    run {
      thisTreeItem.RTexitScope()
    }
  }
}
