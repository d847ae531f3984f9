/*
 * Through the plugin scope's saga keyed on the workspace tree tab entity, launches a preview
 * selection collector over the shared selection flow, passing on the limit for navigated items.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import kotlinx.coroutines.flow.MutableStateFlow
import noria.model.ActionContext
import noria.ui.components.tree.TreeItem

internal class PreviewSagaStarter(
  private val pluginScope: PluginScope,
  private val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
  private val selectionFlow: MutableStateFlow<Pair<List<TreeItem<WorkspaceTreeItem>>, ActionContext>>,
  private val itemsToNavigateLimit: Int,
) {
  operator fun invoke() {
    pluginScope.saga(workspaceTreeTabEntity) {
      PreviewSelectionCollector(selectionFlow, itemsToNavigateLimit).invoke()
    }
  }
}
