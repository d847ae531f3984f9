/*
 * Presents a single file-system entry as a tree item, handing tree structure and actions to a
 * wrapped delegate item. Root, children, parent, tree path, expand, confirm and select all come
 * from the delegate. Key, name, file address, tooltip, writability, rename and name validation all
 * use this item's own entry. Rendering draws nothing.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.FSRoot
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.fsd.TooltipData
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

data class CombinedFolderWorkspaceTreeItem(
  override val entry: FSEntry,
  val delegate: FileWorkspaceTreeItem,
  val isLast: Boolean = false
) : FileWorkspaceTreeItem {
  override val root: WorkspaceTreeRoot
    get() {
      return delegate.root
    }

  override val children: List<WorkspaceTreeItem>
    get() = delegate.children

  override val parent: WorkspaceTreeItem?
    get() = delegate.parent

  /**
   * Derived from this item's entry, not the delegate's, so items sharing one delegate but holding
   * different entries get distinct keys.
   */
  override val key: Any
    get() = workspaceTreeItemEntryKey(entry)

  override val expandable: Boolean = true

  override val allowCreateChild: Boolean = true

  /**
   * Only the own entry is listed; the delegate's entries are not included.
   */
  override fun combinedEntries(): List<FSEntry> {
    return listOf(entry)
  }

  override fun expand(context: ActionContext) {
    delegate.expand(context)
  }

  override fun confirm(context: ActionContext) {
    delegate.confirm(context)
  }

  override suspend fun select(context: ActionContext) {
    delegate.select(context)
  }

  /**
   * Null once the entry no longer exists in the database, so a deleted entry yields no address.
   */
  override fun fileAddress(): FileAddress? =
    entry.takeIf { it.exists() }?.fileAddress()

  override val deepestEntry: FSEntry
    get() = entry

  override val name: String
    get() = entry.name

  /**
   * The tooltip checks existence each time it is invoked, passing null for an entry that has since
   * been removed.
   */
  override val tooltip: () -> TooltipData?
    get() = { tooltipData(entry.takeIf { it.exists() }) }

  override fun treePath(): TreePath = delegate.treePath()

  /**
   * False only for a directory that some FSRoot references through its directory attribute.
   */
  override val writable: Boolean
    get() =
      entry !is FSDirectory || entity(FSRoot.directoryAttr, entry) == null

  override suspend fun rename(newName: String): ValidationError? {
    // Root and parent come from the delegate, while both entry arguments are this item's own
    // entry.
    return rename(entry, entry, root, parent, newName, true)
  }

  override fun cancelRename(newName: String?, performRename: Boolean) {
    cancelRename(performRename, newName, entry, entry, pluginScope)
  }

  override fun validateName(newName: String): ValidationError? {
    return validateName(entry, entry, newName, entry is FSDirectory)
  }

  @Composable
  override fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts) {
    // Intentionally renders nothing.
  }

  /**
   * Looked up again on every read rather than cached.
   */
  val pluginScope: PluginScope
    get() = FilesTreePlugin.findPluginScope()
}
