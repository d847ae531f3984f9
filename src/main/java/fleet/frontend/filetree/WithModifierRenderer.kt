/*
 * Renders a tree row inside a path tooltip and leaves the row itself to TreeItemRenderer. It is
 * the content placed under ClickableModifierScope's right-click modifier.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.frontend.ui.withPathTooltip
import noria.NoriaContext
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

internal class WithModifierRenderer(
  private val workspaceItem: WorkspaceTreeItem,
  private val path: TreePath,
  private val opts: TreeItemOpts,
) : @Composable (NoriaContext) -> Unit {
  @Composable
  override fun invoke(noriaContext: NoriaContext) {
    RTenterScope(noriaContext, 300)
    noriaContext.withPathTooltip(
      tooltip = workspaceItem.tooltip?.let { t ->
        RTclosure(arrayOf<Any?>(t), PathTooltipProvider(t))
      },
      content = RTclosure<@Composable (NoriaContext) -> Unit>(arrayOf<Any?>(workspaceItem, path, opts)) { TreeItemRenderer(workspaceItem, path, opts)(it) }
    )
    RTexitScope(noriaContext)
  }
}
