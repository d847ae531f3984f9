/*
 * Reacts to selection changes in the workspace tree, but only when files open on single click,
 * preview tabs are enabled and exactly one item is selected. In every other case it does nothing.
 * A selection started by the mouse launches a saga in the plugin scope, and that saga calls select
 * on the item. Any other selection is only published to selectionFlow along with its action
 * context, and whatever collects that flow handles it.
 */
package fleet.frontend.filetree

import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import kotlinx.coroutines.flow.MutableStateFlow
import noria.model.ActionContext
import noria.model.CommonDataKeys
import noria.ui.components.tree.TreeItem
import noria.ui.core.Initiator
import noria.ui.events.HandlerScope

internal class WorkspaceTreeSelectionHandler(
  private val pluginScope: PluginScope,
  private val selectionFlow: MutableStateFlow<kotlin.Pair<List<TreeItem<WorkspaceTreeItem>>, ActionContext>?>,
) : (HandlerScope, List<TreeItem<out WorkspaceTreeItem>>) -> Unit {
  override fun invoke(handlerScope: HandlerScope, treeItems: List<TreeItem<out WorkspaceTreeItem>>) {
    // Single-click preview only applies to a single selected item
    queryFrontendSettings(WorkspaceTreeSettingsKeys.openFileMode)
      .takeIf { clickMode: WorkspaceTreeSettingsKeys.ClickMode ->
        clickMode == WorkspaceTreeSettingsKeys.ClickMode.singleClick
      }
      ?.takeIf { clickMode: WorkspaceTreeSettingsKeys.ClickMode ->
        queryFrontendSettings(EditorSettingsKeys.previewTab)
      }
      ?.takeIf { clickMode: WorkspaceTreeSettingsKeys.ClickMode ->
        treeItems.size == 1
      }
      ?.let { _: WorkspaceTreeSettingsKeys.ClickMode ->
        val actionContext = handlerScope.actionContext
        val initiator = actionContext.get(CommonDataKeys.initiator)
        if (initiator == Initiator.MouseEvent) {
          this.pluginScope.saga {
            treeItems.first().item.select(actionContext)
          }
        }
        else {
          val item = treeItems as List<TreeItem<WorkspaceTreeItem>>
          // Because this is a state flow, a newer selection overwrites an earlier one that has not
          // been consumed.
          selectionFlow.value = kotlin.Pair(item, actionContext)
        }
      }
  }
}
