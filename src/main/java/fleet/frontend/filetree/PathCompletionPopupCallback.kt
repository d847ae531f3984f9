/*
 * Presenter for the path-completion action. It attaches the ConfirmPathCompletion callback only
 * when the list cursor is non-null, so with nothing selected no callback is attached.
 */
package fleet.frontend.filetree

import fleet.api.FileInfo
import noria.model.PresenterScope
import noria.ui.components.list.ListModel
import noria.ui.components.list.listCursor

internal class PathCompletionPopupCallback(
  private val listModel: ListModel<FileInfo>,
) : (PresenterScope) -> Unit {
  override fun invoke(scope: PresenterScope): Unit {
    val selection = listCursor(listModel)
    if (selection != null) scope.callback(fleet.frontend.filetree.ConfirmPathCompletion)
  }
}
