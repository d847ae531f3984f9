/*
 * Wraps one file-tree row so that a right click moves the list cursor to the row's path, then
 * hands rendering on to WithModifierRenderer with the same item, path and options. It is the
 * content of the drag source built in TransferTargetScope, and its body sits between matching
 * RTenterScope and RTexitScope calls.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.Propagate
import noria.model.components.TreePath
import noria.ui.components.mouseInput
import noria.ui.components.tree.TreeItemOpts
import noria.ui.withModifier
import noria.windowManagement.api.MouseButton

internal class ClickableModifierScope(
  private val path: TreePath,
  private val workspaceItem: WorkspaceTreeItem,
  private val adjustedTreeItemOpts: TreeItemOpts,
) : @Composable (NoriaContext) -> Unit {
  @Composable
  override fun invoke(noriaContext: NoriaContext) {
      RTenterScope(noriaContext, 301)
      // Propagate.CONTINUE passes the right click on to other handlers after this one has run.
      val modifier = Modifier.mouseInput(
        mouseEventHandler = RTclosure(arrayOf<Any?>(path), MouseClickMoveCursorHandler(path)),
        propagate = Propagate.CONTINUE,
        buttons = MouseButton.Right
      )
      noriaContext.withModifier(
        modifier,
        RTclosure<@Composable (NoriaContext) -> Unit>(
          arrayOf<Any?>(workspaceItem, path, adjustedTreeItemOpts),
        ) { WithModifierRenderer(workspaceItem, path, adjustedTreeItemOpts)(it) }
      )
      RTexitScope(noriaContext)
  }
}
