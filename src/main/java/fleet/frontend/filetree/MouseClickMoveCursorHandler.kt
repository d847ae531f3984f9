/*
 * Handles a mouse click on a tree row by moving the list cursor to that row's path. It does this
 * only when the files keyboard navigation setting is Highlight; otherwise the click does nothing
 * here.
 */
package fleet.frontend.filetree

import androidx.compose.ui.input.pointer.PointerInputChange
import fleet.compose.theme.components.modifiers.ClickHandlerScope
import fleet.frontend.FilesKeyboardNavigation
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.settings.queryFrontendSettings
import noria.model.components.TreePath
import noria.ui.components.list.ListDataKeys
import noria.ui.components.list.ListModel
import noria.ui.components.list.moveCursor

internal class MouseClickMoveCursorHandler(
  private val path: TreePath,
) : (ClickHandlerScope, PointerInputChange) -> Unit {
  override fun invoke(mouseInput: ClickHandlerScope, pointerInputChange: PointerInputChange) {
    if (queryFrontendSettings(FleetFrontendSettingsKeys.filesKeyboardNavigation) == FilesKeyboardNavigation.Highlight) {
      // This throws if the action context has no list model.
      val listModel: ListModel<*> = mouseInput.actionContext[ListDataKeys.listModel]!!
      listModel.moveCursor(mouseInput.actionContext, path)
    }
  }
}
