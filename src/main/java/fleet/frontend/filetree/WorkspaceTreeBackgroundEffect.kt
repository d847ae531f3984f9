/*
 * Launches a background effect that expands the workspace tree toward the tab's target entry and
 * selects it. The composable reads the target entry from the tab entity. The effect is keyed on
 * that entry. It builds an ExpandAndSelectTarget from the tree model, the entry, the plugin scope
 * and the tab entity, then runs it at once.
 */
package fleet.frontend.filetree

import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.kernel.plugins.PluginScope
import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.tree.TreeModel

internal class WorkspaceTreeBackgroundEffect(
  private val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
  private val workspaceTreeModel: TreeModel<WorkspaceTreeItem>,
  private val pluginScope: PluginScope,
) {
  @Composable
  operator fun invoke(context: NoriaContext) {
    val targetEntry = workspaceTreeTabEntity.targetEntry
    context.RTenterScope(271)
    // Relaunched whenever the tab's target entry changes
    context.LaunchedBackgroundEffect(targetEntry) {
      // The trailing () invokes the newly built object immediately instead of keeping it.
      ExpandAndSelectTarget(
        workspaceTreeModel,
        targetEntry,
        pluginScope,
        workspaceTreeTabEntity,
      )()
    }
    context.RTexitScope()
  }
}
