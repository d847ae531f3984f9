/*
 * Finishes tracking inside a single change. It selects and centers the precomputed path, expanding
 * it if the target entry is expandable, and then clears the tab's target entry.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.expandable
import noria.model.components.TreePath
import noria.ui.components.tree.TreeModel
import noria.ui.core.ScrollKind

internal class ClearTargetEntry(
  private val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
  private val targetEntry: FSEntry?,
  private val workspaceTreeModel: TreeModel<WorkspaceTreeItem>,
  private val pathToSelect: TreePath,
) {
  operator fun invoke(changeScope: ChangeScope) {
    // select and scroll to the target path, then clear targetEntry within the same change
    if (workspaceTreeTabEntity.exists() && workspaceTreeTabEntity.targetEntry == targetEntry) {
      val expandable = (targetEntry?.let { it.expandable } ?: false)
      workspaceTreeModel.select(pathToSelect, isExpandable = expandable, scroll = ScrollKind.Center(animated = false))
      changeScope.set(workspaceTreeTabEntity, WorkspaceTreeTabEntity.targetEntryAttr, null)
    }
  }
}
