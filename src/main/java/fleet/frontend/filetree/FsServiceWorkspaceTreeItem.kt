/*
 * Provides a tree item for one host that has no parent and cannot be written. Its children are the
 * host's file system roots, each wrapped in a FileWorkspaceTreeItemImpl that shares this item's
 * tree root. Its editing, selection and rendering hooks do nothing, so it only holds children.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.api.HostId
import fleet.frontend.filetree.fsentry.internal.fsRoots
import fleet.frontend.fsd.TooltipData
import fleet.frontend.util.ValidationError
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

/**
 * Root of the file dialog's tree when no folder is shown: lists the file system roots of
 * [hostId] ("/" or the drives). Not rendered itself, not writable.
 */
data class FsServiceWorkspaceTreeItem(val hostId: HostId, override val root: WorkspaceTreeRoot) : WorkspaceTreeItem {
  override val key: Any get() = hostId
  override val parent: WorkspaceTreeItem? get() = null
  override val name: String get() = hostId.toString()
  override val tooltip: (() -> TooltipData?)? get() = null
  override val expandable: Boolean get() = true
  override val writable: Boolean get() = false
  override val allowCreateChild: Boolean get() = false

  /**
   * Rebuilt from fsRoots on each read. Sorting by the root's text gives a stable order. Each child
   * gets this item as its parent, so every child's parent chain ends here.
   */
  override val children: List<WorkspaceTreeItem>
    get() = fsRoots(hostId)
      .sortedBy { it.root.toString() }
      .map { FileWorkspaceTreeItemImpl(it.directory, this, root) }

  /**
   * Both name hooks return null, which means no validation error and no rename failure.
   */
  override fun validateName(newName: String): ValidationError? = null

  override suspend fun rename(newName: String): ValidationError? = null

  override fun cancelRename(newName: String?, performRename: Boolean) {}

  override fun expand(context: ActionContext) {}

  override fun confirm(context: ActionContext) {}

  override suspend fun select(context: ActionContext) {}

  @Composable
  override fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts) {}
}
