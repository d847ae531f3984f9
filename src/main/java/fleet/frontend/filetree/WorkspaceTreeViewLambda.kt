package fleet.frontend.filetree

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.tree.TreeModel

internal class WorkspaceTreeViewLambda(
  private val workspaceTreeModel: TreeModel<WorkspaceTreeItem>,
  private val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
  private val filesTreeOptions: FilesTreeOptions,
) : (NoriaContext) -> Unit {
  override fun invoke(context: NoriaContext) {
    // This scope is closed by the exit call after the view is built, so the two calls must stay
    // paired.
    context.RTenterScope(273)
    fileTreeView(
      context,
      workspaceTreeModel,
      workspaceTreeTabEntity,
      filesTreeOptions,
    )
    context.RTexitScope()
  }
}
