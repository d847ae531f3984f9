package fleet.frontend.filetree

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import fleet.compose.theme.components.MenuOrigin
import fleet.compose.theme.components.contextMenuClickableModifier
import fleet.compose.theme.components.toPopupPosition
import noria.NoriaContext
import noria.StateCell
import noria.getCurrent
import noria.lens
import noria.ui.components.closeablePopup
import noria.ui.components.tree.treeView
import noria.ui.components.tree.TreeModel
import noria.ui.core.ActionContextCollector
import noria.ui.core.ScrollState
import noria.ui.input.pointer.LocalDragAndDropTransferState
import noria.ui.withModifier

/**
 * The rows of the files tree, scrolled by [scrollState] (also while dragging near an edge), with the
 * context menu of the empty space below them: a context click that no row handled opens the menu
 * for the tree cursor (see ContextMenuPopupContent).
 */
@Composable
internal fun NoriaContext.fileTreeViewContextMenu(
  menuOriginState: StateCell<MenuOrigin?>,
  actionContextCollector: ActionContextCollector,
  focused: State<WorkspaceTreeItem?>,
  treeModel: TreeModel<WorkspaceTreeItem>,
  scrollState: MutableState<ScrollState>,
) {
  val density = LocalDensity.current
  val localDragAndDropTransferState = getCurrent(LocalDragAndDropTransferState)
  // The popup is shown while a menu origin is set; closing it clears the origin.
  val popupShownState = lens(menuOriginState, { it != null }, { origin, popupShown ->
    if (popupShown) origin else null
  })
  withModifier(
    Modifier
      .fillMaxSize()
      .dragScrollPointerInput(localDragAndDropTransferState, scrollState)
      .contextMenuClickableModifier { event ->
        menuOriginState.update { MenuOrigin(event, density) }
      }
      .closeablePopup(popupShownState, menuOriginState.read().toPopupPosition()) {
        ContextMenuPopupContent(actionContextCollector, focused, menuOriginState)(this)
      }
  ) {
    treeView(treeModel, Modifier.fillMaxSize(), scrollState = scrollState)
  }
}
