/*
 * Draws the rows of the file tree. One part picks cell colours for drag-and-drop states. Another
 * draws a row cell with test markers around the shared tree decoration. The rest draws a row of
 * compact folders, where several nested folders share one line. FileCell derives a path string
 * and, for toggleable directories, the combined entries, then passes the drawing to
 * FileCellTreeItemDecoration. CombinedFolderCell keeps a section cursor in durable state scoped to
 * the tab entity and item key. Side effects, the previous/next actions and clicks move that
 * cursor, and each CombinedFolderCellSection reads it to decide whether to rewrite the focus data
 * for itself in place of the whole row.
 */
@file:JvmName("FilesTreeKt")

package fleet.frontend.filetree

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import fleet.api.FileAddress
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.MenuOrigin
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.theme
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.icons.IconKeys
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.notifications.NotificationCategory
import fleet.frontend.notifications.NotificationCategoryId
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.withPathTooltip

import noria.NoriaContext
import noria.StateCell
import noria.getCurrent
import noria.scope
import noria.sideEffect
import noria.state
import noria.model.Action
import noria.model.Propagate
import noria.model.buildAction
import noria.model.components.TreePath
import noria.ui.withModifier
import noria.ui.components.mouseInput
import noria.ui.components.tree.TreeItemDecoration
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.defaultTreeItemDecorationModifier
import noria.ui.core.contextActions
import noria.ui.core.focusData
import noria.ui.core.markTestSubtree
import noria.ui.core.testData
import noria.ui.input.pointer.LocalDragAndDropTransferState

val FilesOperationsTreeNotificationCategory = NotificationCategory(
  NotificationCategoryId("filesOperations"),
  "Files Operations"
)

/**
 * Casts opts to TreeItemOpts, so any other ItemOpts throws. The branch order sets priority: a
 * direct drop target beats a drop onto the root, which beats being the drag source. Any other row
 * falls back to the theme's default item colours.
 */
@Composable
fun NoriaContext.fileItemCellColors(opts: ItemOpts): ItemCellColors =
  (opts as TreeItemOpts).run {
    when {
      isTargetedByDnd -> ItemCellColors(
        theme[ThemeKeys.listItemTextSelected],
        theme[ThemeKeys.listItemTextSecondary],
        theme[ThemeKeys.listItemBackgroundFocused],
        theme[ThemeKeys.listItemBorderFocused]
      )
      isTargetedByDndToRoot -> ItemCellColors(
        theme[ThemeKeys.listItemTextDefault],
        theme[ThemeKeys.listItemTextSecondary],
        theme[ThemeKeys.dragAndDropBackground],
        theme[ThemeKeys.listItemBorderHovered]
      )
      isDndSource -> ItemCellColors(
        theme[ThemeKeys.listItemTextDefault],
        theme[ThemeKeys.listItemTextSecondary],
        theme[ThemeKeys.listItemBackgroundSelected],
        theme[ThemeKeys.listItemBorderHovered]
      )
      else -> itemCellColors(opts)
    }
  }

@Composable
fun NoriaContext.FileCell(
  treePath: TreePath,
  treeItem: WorkspaceTreeItem,
  treeItemOpts: TreeItemOpts,
  cellColors: @Composable NoriaContext.(ItemOpts) -> ItemCellColors,
  textStyle: ThemeKey<TextSpec> = TextStyleKeys.default,
  renderContent: (@Composable RowScope.(ItemCellColors) -> Unit)? = null,
  renderRightContent: (@Composable (NoriaContext) -> Unit)? = null,
) {
  val opts = treeItemOpts
  val name = treeItem.name
  // Serves as the test subtree marker and the tooltip path. Library items use their name, file
  // items join their address path and fall back to the name when there is no address, and any
  // other item gets an empty string.
  val pathStr = when (treeItem) {
    is ExternalLibrariesTreeItem -> name
    is ExternalLibraryTreeItem -> name
    is FileWorkspaceTreeItem -> treeItem.fileAddress()?.path?.joinToString() ?: name
    else -> ""
  }

  // Non-null only for a toggleable FileWorkspaceTreeItem whose entry is an FSDirectory, meaning a
  // folder row that may hold combined compact folders.
  val selectedEntries = (treeItem as? FileWorkspaceTreeItem)
    ?.takeIf { it.entry is FSDirectory }
    ?.takeIf { opts.isToggleable }
    ?.combinedEntries()

  // A selected, focused row holding more than one combined folder is decorated as unfocused. For
  // example, a row of three compact folders draws with isFocused false, while a single folder
  // keeps its focus look.
  val optsForDecoration =
    if (opts.isSelected && opts.isFocused && selectedEntries != null && selectedEntries.size > 1)
      opts.copy(isFocused = false)
    else opts

  // Remembered across recompositions. On the first pass it is null, so the layout-coordinates test
  // data is attached only after onGloballyPositioned has reported once.
  var coordinates: LayoutCoordinates? by remember { mutableStateOf<LayoutCoordinates?>(null) }

  Box(
    Modifier.markTestSubtree(pathStr)
      .testData(WorkspaceTreeKeys.cellAppeared, Unit)
      .let {
        coordinates?.let { layoutCoordinates ->
          it.testData(WorkspaceTreeKeys.cellEntityLayoutCoordinates, layoutCoordinates)
        } ?: it
      }.onGloballyPositioned {
        coordinates = it
      },
    propagateMinConstraints = true
  ) {
    TreeItemDecoration(
      treePath,
      optsForDecoration,
      cellColors,
      defaultTreeItemDecorationModifier(),
      rightContent = renderRightContent,
    ) { _, _, colors ->
      // Icon, compact-folder sections or the plain name, symlink mark, then the tail content.
      FileCellTreeItemDecoration(treeItem, name, pathStr, selectedEntries, textStyle, renderContent)(this, treePath, optsForDecoration, colors)
    }
  }
}

/**
 * Expects a non-empty combinedItems, because last() throws on an empty list. The cursor state
 * holds the eid of the active section and starts at -1, which matches no section.
 */
@Composable
internal fun RowScope.CombinedFolderCell(
  treeItem: FileWorkspaceTreeItem,
  combinedItems: List<CombinedFolderWorkspaceTreeItem>,
  opts: TreeItemOpts,
  colors: ItemCellColors,
  textStyle: ThemeKey<TextSpec>
) {
  // The cast throws if the root entity is not a WorkspaceTreeTabEntity. The state key includes the
  // item key, so each compact row keeps its own section cursor.
  val workspaceTreeTabEntity = treeItem.root.entity as WorkspaceTreeTabEntity
  val combinedFolderCursorState = durableState(
    workspaceTreeTabEntity,
    "file-tree-combined-folder-cursor-${treeItem.key}"
  ) { -1 }
  // Runs when the tab's target entry changes. The cursor jumps to that entry only if it is one of
  // this row's sections, and otherwise keeps its value.
  sideEffect(workspaceTreeTabEntity.targetEntry) {
    workspaceTreeTabEntity.targetEntry?.eid?.let { eid ->
      if (combinedItems.any { it.entry.eid == eid })
        combinedFolderCursorState.update { eid }
    }
  }
  // Runs when the row's cursor flag changes and only if no target entry is set. Gaining the cursor
  // moves to the last section, and losing it leaves the old value.
  sideEffect(opts.isCursor) {
    if (workspaceTreeTabEntity.targetEntry == null)
      combinedFolderCursorState.update { cursor ->
        if (opts.isCursor) combinedItems.last().entry.eid else cursor
      }
  }
  Row(
    Modifier
      .run {
        // The previous/next section actions are registered only while this row is the tree cursor.
        if (!opts.isCursor) this
        else contextActions(
          selectPreviousCompactFolderAction(combinedFolderCursorState, combinedItems),
          selectNextCompactFolderAction(combinedFolderCursorState, combinedItems)
        )
      }) {
    for (combinedItem in combinedItems) {
      // Scoping by eid keeps each section's local state, such as its menu origin, tied to that
      // folder.
      scope(combinedItem.entry.eid) {
        CombinedFolderCellSection(
          treeItem,
          combinedItem,
          opts,
          combinedFolderCursorState,
          colors,
          textStyle,
          combinedItem == combinedItems.last()
        )
        // Separators go between sections but not after the last one, so folders a, b and c read "a
        // / b / c".
        if (combinedItem != combinedItems.last()) {
          UiText(
            "/",
            theme[ThemeKeys.treeCompactFolderSeparator],
            modifier = Modifier.padding(horizontal = 3.dp)
          )
        }
      }
    }
  }
  // Empty space after the compact folders; clicking it updates the folder cursor
  Spacer(
    Modifier
      .weight(1F)
      .fillMaxHeight()
      .mouseInput(null, {
        // Clicking the blank space selects the last section. Propagate.CONTINUE lets the same
        // click reach the row's other handlers.
        combinedFolderCursorState.update { combinedItems.last().entry.eid }
      }, Propagate.CONTINUE, null))
}

/**
 * One folder of a compact row. It becomes the effective target of focus-based actions only while
 * both the row and this section hold the cursor.
 */
@Composable
private fun NoriaContext.CombinedFolderCellSection(
  item: FileWorkspaceTreeItem,
  combinedItem: CombinedFolderWorkspaceTreeItem,
  treeItemOptions: TreeItemOpts,
  combinedFolderCursorState: StateCell<Int>,
  colors: ItemCellColors,
  textStyle: ThemeKey<TextSpec>,
  isLastItem: Boolean,
  modifier: Modifier = Modifier,
) {
  val localDragAndDropTransferState = getCurrent(LocalDragAndDropTransferState)
  val pluginScope = getCurrent(LocalPluginScope)
  val windowInfo = getCurrent(LocalWindowInfo)

  val fileAddress = combinedItem.fileAddress()
  val contextMenuOrigin = state<MenuOrigin?> { null }

  val isCursor = combinedFolderCursorState.read() == combinedItem.entry.eid

  withModifier(
    modifier
      .focusData {
        // Both conditions are needed: the row must hold the tree cursor and this section must hold
        // the row's section cursor.
        if (treeItemOptions.isCursor && isCursor) {
          put(WorkspaceTreeDataKeys.cursorTreeItem, combinedItem)
          get(WorkspaceTreeDataKeys.selectedTreeItems)?.let { items ->
            if (items.size == 1) {
              // A single selected item equal to the row is swapped for this section, so actions on
              // the selection hit this folder rather than the deepest one.
              put(
                WorkspaceTreeDataKeys.selectedTreeItems,
                listOf(items.first().let {
                  if (it == item) combinedItem
                    else it
                })
              )
            }
            // Runs for any selection size. The row is replaced by this section's address, and
            // items without an address are dropped by mapNotNull.
            put(FleetDataKeys.files, items.mapNotNull {
              if (it == item) fileAddress
              else it.fileAddress()
            }.map { ContextFile(it, ContextFileType.Directory) })
          }
          // Keyboard-bound tree actions (New File…) act on the section in place of the row.
          get(WorkspaceTreeDataKeys.TargetTreeItems)?.let { targets ->
            put(WorkspaceTreeDataKeys.TargetTreeItems, targets.map { if (it == item) combinedItem else it })
          }
        }
      }
      .workspaceItemContextMenu(
        combinedItem,
        contextMenuOrigin,
        isCursor,
        FilesTreeOptions(true, true, true)
      )
  ) {
    val tooltip = combinedItem.tooltip
    withPathTooltip({ tooltip() }) {
      // The section's mark, hover, drop target and drag source; a click makes it the section cursor.
      if (fileAddress != null) CombinedFolderCellSectionLambda(localDragAndDropTransferState, isLastItem, treeItemOptions, isCursor,
        contextMenuOrigin, fileAddress, windowInfo, pluginScope, combinedItem, combinedFolderCursorState, textStyle, colors)(this)
    }
  }
}

/**
 * Builds an action that steps the section cursor left. At index 0 it stays put, and if the cursor
 * is not in the list (for example the initial -1), indexOfFirst gives -1 and the cursor is
 * unchanged. For three sections with the cursor on the third, the result is the second.
 */
private fun selectPreviousCompactFolderAction(
  combinedFolderCursorState: StateCell<Int>,
  combinedFolders: List<CombinedFolderWorkspaceTreeItem>
): Action {
  return buildAction(
    WorkspaceTreeActionId.PreviousCompactFolder.id,
    "Select Previous Compact Folder"
  ) {
    callback {
      combinedFolderCursorState.update { cursor ->
        val index = combinedFolders.indexOfFirst { folder -> folder.entry.eid == cursor }
        if (index > 0) combinedFolders[index - 1].entry.eid else cursor
      }
    }
  }
}

/**
 * Builds an action that steps the section cursor right, stopping at the last index. An unknown
 * cursor gives -1 and is left unchanged. For three sections with the cursor on the first, the
 * result is the second.
 */
private fun selectNextCompactFolderAction(
  combinedFolderCursorState: StateCell<Int>,
  combinedFolders: List<CombinedFolderWorkspaceTreeItem>
): Action {
  return buildAction(
    WorkspaceTreeActionId.NextCompactFolder.id,
    "Select Next Compact Folder"
  ) {
    callback {
      combinedFolderCursorState.update { cursor ->
        val index = combinedFolders.indexOfFirst { folder -> folder.entry.eid == cursor }
        if (index >= 0 && index < combinedFolders.lastIndex) combinedFolders[index + 1].entry.eid else cursor
      }
    }
  }
}

/**
 * Draws an 8×8 dp symlink mark offset 2 dp from the left and 1 dp from the top.
 */
@Composable
internal fun NoriaContext.symlinkIcon() {
  Icon(
    IconKeys.symlink,
    DpSize(8.dp, 8.dp),
    Modifier.padding(2.dp, 1.dp, 0.dp, 0.dp)
  )
}

/**
 * Draws the entry name on one line, with the parts that match the tree's matcher highlighted
 * through buildStringWithMatcher in the cell's text colour.
 */
@Composable
internal fun NoriaContext.SimpleFileCell(
  entryName: String,
  colors: ItemCellColors,
  textStyle: ThemeKey<TextSpec>,
  treeItemOpts: TreeItemOpts,
) {
  val buildString = buildStringWithMatcher(
    entryName,
    treeItemOpts.matcher,
    textStyle,
    colors.text,
  )
  UiText(
    buildString,
    textStyle = textStyle,
    paragraphStyle = NoriaParagraphStyle.oneLine
  )
}

/**
 * Returns null for any item that is not a FileWorkspaceTreeItem, and otherwise uses that item's
 * own fileAddress().
 */
private fun WorkspaceTreeItem.fileAddress(): FileAddress? =
  (this as? FileWorkspaceTreeItem)?.fileAddress()
