/*
 * Draws one combined-folder cell in the file tree: the folder name, a symlink icon when the entry
 * has a symlink target, and an outline plus fill when a background color is given. The class is
 * itself the composable lambda, so a caller passes an instance into a BoxScope slot, and every
 * input arrives through constructor fields. A click writes the cell id built from the item into
 * the cursor state. Drags go through the shared transfer-state cell.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.text.NoriaTextDecoration
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.outline
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import fleet.frontend.ui.layout.window.DndMoveFileAddressesEnabledKey
import fleet.util.openmap.MutableBoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import noria.StateCell
import noria.model.Propagate
import noria.ui.components.mouseInput
import noria.ui.components.tree.TreeItemOpts
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.DragAndDropTransferable

/**
 * Both StateCell fields belong to the caller; this class writes the cursor and hands the transfer
 * state on to the drag handler.
 */
internal class CombinedFolderDragTarget(
  private val localDragAndDropTransferState: StateCell<DragAndDropTransferState>,
  private val item: CombinedFolderWorkspaceTreeItem,
  private val combinedFolderCursorState: StateCell<Int>,
  private val backgroundColor: Color?,
  private val interactionSource: MutableInteractionSource,
  private val treeItemOptions: TreeItemOpts,
  private val textStyle: ThemeKey<TextSpec>,
  private val colors: ItemCellColors,
  private val textDecoration: NoriaTextDecoration?,
): @Composable (BoxScope) -> Unit {
  @Composable
  override fun invoke(boxScope: BoxScope) {
    with(boxScope) {
      // The folder can be dragged both as files and as file addresses.
      DragAndDropTransferable(
        MutableBoundedOpenMap.from(persistentHashMapOf()).apply {
          set(DndMoveFilesEnabledKey, true)
          set(DndMoveFileAddressesEnabledKey, true)
        }.persistent(),
        UpdateDraggedFilesState(localDragAndDropTransferState, item),
      ) {
        // Propagate.CONTINUE lets the click go on to other handlers after the cursor moves, and a
        // null onDoubleClick means double clicks are not handled here.
        Row(
          modifier = Modifier
            .mouseInput(
              onClick = {
                combinedFolderCursorState.update(CombinedFolderCellEid(item))
              },
              propagate = Propagate.CONTINUE,
              onDoubleClick = null,
            )
            // Outline the cell with the background color when one is set.
            .then(
              if (backgroundColor != null) {
                // The frame is a 2 dp stroke with 2 dp rounded corners.
                Modifier.outline(2.dp, backgroundColor, RoundedCornerShape(2.dp))
              } else {
                // A bare Modifier adds nothing to then(), so with no color the modifier chain is
                // unchanged.
                Modifier
              }
            )
            .hoverable(interactionSource),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The name is built with the tree's matcher, so the matched part of the name is styled,
          // and the one-line paragraph keeps long names from wrapping.
          UiText(
            buildStringWithMatcher(
              item.entry.name,
              treeItemOptions.matcher,
              textStyle,
              colors.text,
              textDecoration = textDecoration,
            ),
            textStyle = textStyle,
            paragraphStyle = NoriaParagraphStyle.oneLine,
            modifier = Modifier.run {
              // The text also gets the color as a fill; when the color is null, the elvis yields a
              // bare Modifier and nothing is painted.
              backgroundColor?.let {
                background(it)
              } ?: Modifier
            }
          )
          // The icon follows the text in the Row, and only for entries whose symlinkTarget is
          // non-null.
          if (item.entry.symlinkTarget != null) {
            symlinkIcon()
          }
        }
      }
    }
  }
}
