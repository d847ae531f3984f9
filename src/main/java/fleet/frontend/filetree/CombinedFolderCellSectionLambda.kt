/*
 * Draws one segment of a combined folder row and makes it a drop target for files. It works out a
 * drop highlight and a text decoration, then hands both to CombinedFolderDragTarget as the
 * target's content. Inputs are the shared drag transfer state, hover state from a remembered
 * interaction source, the row's selection and focus options, and the context-menu origin cell.
 * Dragging over the segment writes it into the shared drag state. A drop goes to PasteDroppedFiles
 * with this file address, window info and plugin scope.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.interaction.noriaCollectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.WindowInfo

import fleet.api.FileAddress
import fleet.compose.foundation.text.NoriaTextDecoration
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.theme
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.MenuOrigin
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.TextSpec
import fleet.kernel.plugins.PluginScope

import noria.NoriaContext
import noria.StateCell
import noria.remember
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.tree.TreeItemOpts
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.DragAndDropTransferTarget

/**
 * Holds every value the segment needs, so it can be passed and invoked as a composable function
 * value that takes a NoriaContext.
 */
internal class CombinedFolderCellSectionLambda(val localDragAndDropTransferState: StateCell<DragAndDropTransferState>,
                                               val isLastItem: Boolean,
                                               val treeItemOptions: TreeItemOpts,
                                               val isCursorInCombinedList: Boolean,
                                               val contextMenuOriginState: StateCell<MenuOrigin?>,
                                               val fileAddress: FileAddress,
                                               val windowInfo: WindowInfo,
                                               val pluginScope: PluginScope,
                                               val item: CombinedFolderWorkspaceTreeItem,
                                               val combinedFolderCursorState: StateCell<Int>,
                                               val textStyle: ThemeKey<TextSpec>,
                                               val colors: ItemCellColors,
) : @Composable (NoriaContext) -> Unit {
  @Composable
  override fun invoke(context: NoriaContext) {
    RTenterScope(context, 194)
    // Remembering the source keeps one interaction source across recompositions, so hover tracking
    // is not reset on each redraw.
    val interactionSource = context.remember {
      MutableInteractionSource()
    }
    RTexitScope(context)
    val isHovered by interactionSource.noriaCollectIsHoveredAsState(context)
    // True only while the state is Dragging and its data maps DndTargetFolderKey to this exact
    // item; any other state or missing data gives false.
    val isTargetedByDnd = (localDragAndDropTransferState.read() as? DragAndDropTransferState.Dragging)
      ?.data
      ?.let { dragData -> dragData[DndTargetFolderKey] == item } ?: false
    // A targeted segment gets the focused list background unless it is the last segment, which
    // never gets a background here; a last segment or an untargeted one gets null.
    val listItemBg = if (isTargetedByDnd && !isLastItem) RTenterScope(context, 195).run {
      val theme = context.theme
      RTexitScope(context)
      theme[ThemeKeys.listItemBackgroundFocused]
    }
    else {
      null
    }
    // Branch order matters: selected, focused and cursor in the list gives the focused selector.
    // Hover, a selection without focus, or an open context menu gives the default selector. For
    // example, a selected and focused row whose cursor is elsewhere, not hovered and with no menu,
    // gets null.
    val mods = when {
      treeItemOptions.isSelected && treeItemOptions.isFocused && isCursorInCombinedList -> {
        RTenterScope(context, 196).run {
          val theme = context.theme
          RTexitScope(context)
          theme[ThemeKeys.treeCompactFolderSelectorFocused]
        }
      }
      isHovered || (treeItemOptions.isSelected && !treeItemOptions.isFocused && isCursorInCombinedList) || contextMenuOriginState.read() != null -> {
        RTenterScope(context, 197).run {
          val theme = context.theme
          RTexitScope(context)
          theme[ThemeKeys.treeCompactFolderSelectorDefault]
        }
      }
      else -> {
        null
      }
    }?.let {
      NoriaTextDecoration(it)
    }
    RTenterScope(context, 204)
    // Drops are accepted only for data under DndMoveFilesEnabledKey, and leaving the target
    // discards nothing from the shared state.
    context.DragAndDropTransferTarget(
      onDragOver = UpdateLocalDragState(localDragAndDropTransferState = localDragAndDropTransferState, item = item),
      onDragExit = IgnoreDropData,
      onDrop = RTclosure(arrayOf<Any?>(fileAddress, windowInfo, pluginScope),
                              PasteDroppedFiles(fileAddress, windowInfo, pluginScope)),
      acceptKey = DndMoveFilesEnabledKey,
      // A class object would be called through its (miscompiled) composable bridge; a lambda calls it directly.
      content = RTclosure<@Composable (BoxScope) -> Unit>(arrayOf<Any?>(localDragAndDropTransferState, item, combinedFolderCursorState, listItemBg, interactionSource, treeItemOptions, textStyle, colors, mods)) {
                          CombinedFolderDragTarget(localDragAndDropTransferState = localDragAndDropTransferState, item = item, combinedFolderCursorState = combinedFolderCursorState, backgroundColor = listItemBg, interactionSource = interactionSource, treeItemOptions = treeItemOptions, textStyle = textStyle, colors = colors, textDecoration = mods)(it) })
    RTexitScope(context)
  }
}
