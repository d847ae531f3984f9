/*
 * Watches the shared selection flow and selects a capped number of items for each settled value.
 */
package fleet.frontend.filetree

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import noria.model.ActionContext
import noria.ui.components.tree.TreeItem

internal class PreviewSelectionCollector(
  private val selectionFlow: MutableStateFlow<Pair<List<TreeItem<WorkspaceTreeItem>>, ActionContext>>,
  private val itemsToNavigateLimit: Int,
) {
  suspend operator fun invoke() {
    // The 100 ms debounce lets quick successive selections settle into one emission.
    val flow = selectionFlow.debounce(100L).filterNotNull()
    val action = SelectNavigatedItems(itemsToNavigateLimit)
    // collectLatest cancels any selection still running when a newer value arrives.
    flow.collectLatest { action(it) }
  }
}
