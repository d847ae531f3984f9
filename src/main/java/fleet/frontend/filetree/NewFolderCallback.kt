/*
 * Offers a new-entry action only when exactly one tree item is selected and creation is allowed.
 * An expandable item must allow children itself, and a non-expandable one needs a parent that
 * does. The callback cancels any tree search, calls newFile through the item's root and selects
 * the result.
 */
package fleet.frontend.filetree

import fleet.kernel.plugins.ContributionScope
import noria.model.PresenterScope
import noria.model.Requirement
import noria.ui.components.tree.TreeModel

internal class NewFolderCallback(private val items: Requirement<List<WorkspaceTreeItem>>,
                                 private val treeModelKey: Requirement<TreeModel<WorkspaceTreeItem>>,
                                 private val contributionScope: ContributionScope) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope) {
    // Zero or several selected items yield null, so no callback is installed.
    presenterScope.getValue(items).singleOrNull()?.let { selectedItem: WorkspaceTreeItem ->
      // A non-expandable item is allowed when its parent accepts new children
      val newRoot = when (selectedItem.expandable) {
        true -> selectedItem.takeIf { selectedItem.allowCreateChild }
        // A parentless non-expandable item falls back to false and is rejected.
        false -> selectedItem.takeIf { selectedItem.parent?.allowCreateChild ?: false }
      }
      newRoot
    }
      ?.let { newRoot ->
        presenterScope.callback {
          getValue(treeModelKey).cancelSearch()
          contributionScope.contributorScope.changeAsync {
            val input = with(newRoot.root) { newFile(newRoot, true) }
            // When newFile returns null, the selection is left unchanged.
            if (input != null) getValue(treeModelKey).select(input.treePath())
          }
        }
      }
  }
}
