/*
 * Describes one root of the workspace tree: its backing entity, display and fetch settings, and
 * the rename state. It also provides the context-menu builder and the ChangeScope operations that
 * create, rename and reveal items. Because the interface is sealed, every implementation lives in
 * this module.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.compose.theme.components.MenuItem
import fleet.frontend.filetree.fsentry.internal.FetchRequest
import noria.NoriaContext
import noria.model.ActionContext

sealed interface WorkspaceTreeRoot {
  val entity: Entity
  val combineFolders: Boolean

  val fetchRequest: FetchRequest
  val showRootsStatus: Boolean
  val openEditorForNewFile: Boolean

  val renamedItem: WorkspaceTreeItem?

  val showHiddenFiles: Boolean
  val cellHighlighting: WorkspaceTreeCellHighlighting

  @Composable
  fun NoriaContext.menuItems(child: WorkspaceTreeItem, actionContext: ActionContext): List<MenuItem>

  /**
   * Returns the created item, or null when no item is created under the parent.
   */
  fun ChangeScope.newFile(parent: WorkspaceTreeItem, directory: Boolean): WorkspaceTreeItem?

  fun ChangeScope.startRenaming(item: WorkspaceTreeItem)

  fun ChangeScope.stopRenaming(item: WorkspaceTreeItem)

  fun ChangeScope.revealEntry(item: WorkspaceTreeItem)

}
