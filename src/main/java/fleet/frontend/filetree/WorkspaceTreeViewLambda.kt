/*
 * Renders the workspace tree. It passes the model, tab entity and file tree options given at
 * construction to fileTreeView, between a matching pair of scope enter and exit calls on the Noria
 * context.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.tree.TreeModel

internal class WorkspaceTreeViewLambda(
  private val workspaceTreeModel: TreeModel<WorkspaceTreeItem>,
  private val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
  private val filesTreeOptions: FilesTreeOptions,
) {
  @Composable
  operator fun invoke(context: NoriaContext) {
    context.RTenterScope(273)
    context.fileTreeView(
      workspaceTreeModel,
      workspaceTreeTabEntity,
      filesTreeOptions,
    )
    context.RTexitScope()
  }
}
