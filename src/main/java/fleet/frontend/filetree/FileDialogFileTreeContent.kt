/*
 * Renders a file dialog's file tree between an enter/exit scope pair on the given Noria context,
 * passing along the stored dialog data, tree model, options and focus requester.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.tree.TreeModel

class FileDialogFileTreeContent(
  val dialogData: FileDialogEntity,
  val treeModel: TreeModel<WorkspaceTreeItem>?,
  val filesTreeOptions: FilesTreeOptions,
  val treeFocusRequester: FocusRequester?
) {
  @Composable
  operator fun invoke(context: NoriaContext) {
    RTenterScope(context, 32)
    // Both nullable constructor values must be set before invoke runs, as the !! assertions throw
    // on null.
    context.renderFileTree(dialogData, treeModel!!, filesTreeOptions, treeFocusRequester!!)
    RTexitScope(context)
  }
}
