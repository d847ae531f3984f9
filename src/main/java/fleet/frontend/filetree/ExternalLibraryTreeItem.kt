/*
 * Builds the read-only tree node for one external library, reading the library entity live on each
 * property access. children resolves each library root through
 * FSExternalLibraryRoot.sharedLibraryRootAttr and wraps the found entry's fsEntry in a
 * FileWorkspaceTreeItemImpl parented to this node, sorted by natural name order. A library entity
 * that no longer exists shows no expand arrow and yields no children.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.common.backend.ExternalLibraryEntity
import fleet.compose.theme.components.itemCellColors
import fleet.frontend.filetree.fsentry.internal.FSExternalLibraryRoot
import fleet.frontend.fsd.TooltipData
import fleet.frontend.util.ValidationError
import fleet.util.text.NaturalComparator
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

data class ExternalLibraryTreeItem(
  override val root: WorkspaceTreeRoot,
  private val library: ExternalLibraryEntity,
  private val _parent: WorkspaceTreeItem,
) : WorkspaceTreeItem {
  /**
   * The key comes from the entity id rather than the name, so two libraries with equal names still
   * get distinct keys.
   */
  override val key: Any get() = library.eid.toString()
  override val tooltip: (() -> TooltipData)? = null
  override val name: String get() = library.name
  /**
   * exists() is checked first so that the roots of a deleted entity are never read.
   */
  override val expandable: Boolean get() = library.exists() && library.roots.isNotEmpty()
  override val parent: WorkspaceTreeItem get() = _parent
  override val children: List<WorkspaceTreeItem> get() = (if (library.exists()) library.roots else listOf())
    .mapNotNull {
      // mapNotNull drops roots with no matching FSExternalLibraryRoot entity instead of failing on
      // them.
      entity(FSExternalLibraryRoot.sharedLibraryRootAttr, it)
    }
    .map {
      FileWorkspaceTreeItemImpl(it.fsEntry, this, root)
    }
    .sortedWith { l, r -> NaturalComparator.compare(l.name, r.name) }
  override val writable: Boolean = false
  override val allowCreateChild: Boolean = false

  @Composable
  override fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts) {
    FileCell(treePath, this@ExternalLibraryTreeItem, treeItemOpts, { itemCellColors(it) })
  }

  /**
   * Like the group node, this node is not writable, so every edit and action hook is a no-op.
   */
  override fun validateName(newName: String): ValidationError? = null
  override suspend fun rename(newName: String): ValidationError? = null
  override fun cancelRename(newName: String?, performRename: Boolean): Unit = Unit
  override fun expand(context: ActionContext): Unit = Unit
  override fun confirm(context: ActionContext): Unit = Unit
  override suspend fun select(context: ActionContext): Unit = Unit
}
