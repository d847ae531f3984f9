/*
 * Acts as an invisible top node whose children are the shared workspace roots, each wrapped in a
 * WorkspaceRootTreeItem and ordered by sortedFileItems. It cannot be renamed, written to, or given
 * new children, and its actions and render do nothing. Its root is an FSWorkspaceTreeRoot over the
 * same tab entity, and that root is passed to every child.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable

import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.frontend.fsd.TooltipData
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

internal data class FakeRootWorkspaceTreeItem(
  val roots: Set<SharedWorkspaceRootEntity>,
  private val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
  private val pluginScope: PluginScope
) : WorkspaceTreeItem {
  /**
   * Unit gives this single top node a constant key.
   */
  override val key: Any
    get() = Unit

  override val root: WorkspaceTreeRoot = FSWorkspaceTreeRoot(workspaceTreeTabEntity)

  override val name: String
    get() = ""

  override val tooltip: (() -> TooltipData)?
    get() = null

  override val expandable: Boolean
    get() = true

  override val writable: Boolean
    get() = false

  override val allowCreateChild: Boolean
    get() = false

  override fun validateName(newName: String): ValidationError? = null

  override suspend fun rename(newName: String): ValidationError? =
    null

  /**
   * Recomputed on every access from the current set of roots, so each read builds fresh
   * WorkspaceRootTreeItem objects.
   */
  override val children: List<WorkspaceTreeItem>
    get() = roots.asSequence().map { sharedRoot ->
      WorkspaceRootTreeItem(sharedRoot.presentableName, sharedRoot.dirAddress, pluginScope, parent = this, root = root)
    }.sortedFileItems().toList()

  override val parent: WorkspaceTreeItem?
    get() = null

  override fun cancelRename(newName: String?, performRename: Boolean) {}

  override fun expand(context: ActionContext) {}

  override fun confirm(context: ActionContext) {}

  override suspend fun select(context: ActionContext) {}

  @Composable
  override fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts) {}
}
