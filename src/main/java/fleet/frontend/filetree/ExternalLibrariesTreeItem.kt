/*
 * Builds the read-only top-level tree node that groups a shared workspace root's external
 * libraries. Nothing is cached: each read of expandable or children queries the database again
 * through libraries(). children wraps each library in an ExternalLibraryTreeItem whose parent is
 * this node, sorted by natural name order. Rename and action hooks do nothing.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.entities
import fleet.common.backend.ExternalLibraryEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.projectRoots
import fleet.compose.theme.components.itemCellColors
import fleet.frontend.fsd.TooltipData
import fleet.frontend.util.ValidationError
import fleet.util.text.NaturalComparator
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

data class ExternalLibrariesTreeItem(override val root: WorkspaceTreeRoot,
                                     override val parent: WorkspaceTreeItem,
                                     private val workspaceRoot: SharedWorkspaceRootEntity) :
  WorkspaceTreeItem {
  /**
   * The key is the class object, so every instance shares one key whatever its workspace root.
   */
  override val key: Any = ExternalLibrariesTreeItem::class
  override val tooltip: (() -> TooltipData)? = null
  override val name: String = "External Libraries"
  /**
   * This is recomputed on every read, so the node loses its expand arrow as soon as the last
   * library disappears.
   */
  override val expandable: Boolean
    get() = libraries().isNotEmpty()
  override val writable: Boolean = false
  override val allowCreateChild: Boolean = false

  // Libraries attached to any of the workspace's project roots.
  internal fun libraries(): List<ExternalLibraryEntity> =
    workspaceRoot.projectRoots.flatMap {
      // Finds the library entities whose project-root attribute refers to this root, so a root
      // with no libraries adds nothing.
      entities(ExternalLibraryEntity.projectRootAttr, it)
    }

  override val children: List<WorkspaceTreeItem>
    get() = libraries().map { ExternalLibraryTreeItem(root, it, this) }.sortedWith { l, r -> NaturalComparator.compare(l.name, r.name) }

  @Composable
  override fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts) {
    FileCell(treePath, this@ExternalLibrariesTreeItem, treeItemOpts, { itemCellColors(it) })
  }

  /**
   * writable is false, so validation accepts any name and rename reports no error.
   */
  override fun validateName(newName: String): ValidationError? = null
  override suspend fun rename(newName: String): ValidationError? = null
  override fun cancelRename(newName: String?, performRename: Boolean): Unit = Unit
  override fun expand(context: ActionContext): Unit = Unit
  override fun confirm(context: ActionContext): Unit = Unit
  override suspend fun select(context: ActionContext): Unit = Unit
}
