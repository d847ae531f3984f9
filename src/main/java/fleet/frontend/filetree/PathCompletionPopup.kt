/*
 * Builds the path-completion popup action, bound to Tab, whose dynamic presenter from
 * PathCompletionPopupCallback attaches a callback only while the list has a cursor.
 */
package fleet.frontend.filetree

import fleet.api.FileInfo
import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.ui.components.list.ListModel

internal class PathCompletionPopup(
  private val listModel: ListModel<FileInfo>
) : (ActionBuilder) -> noria.model.Presenter {
  override fun invoke(actionBuilder: ActionBuilder): noria.model.Presenter {
    actionBuilder.shortcut(CommonTrigger.Tab)
    return actionBuilder.dynamic(fleet.frontend.filetree.PathCompletionPopupCallback(listModel))
  }
}
