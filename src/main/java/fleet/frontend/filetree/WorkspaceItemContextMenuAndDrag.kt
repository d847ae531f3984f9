/*
 * Supplies file-tree helpers for context menus, drag-and-drop and renaming. The context-menu
 * modifier stores a click's menu origin in a shared state cell. A lens derives the popup's
 * visibility from that cell, so showing the popup and clearing the origin stay in step.
 * Drop-target and subtree checks walk the chain of parents, and combined folders are resolved
 * through their delegate. The last function draws the label shown while items are dragged.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.noriaComposed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.MenuOrigin
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.components.contextMenuClickableModifier
import fleet.compose.theme.components.toPopupPosition
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import noria.NoriaContext
import noria.StateCell
import noria.lens
import noria.remember
import noria.model.buildAction
import noria.ui.components.closeablePopup
import noria.ui.components.tree.defaultTreeItemHeight
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.core.overrideContextActions

/**
 * Every item gets a collector for its action context and a context-click handler. The cursor item
 * also rebinds the Open action id.
 */
fun Modifier.workspaceItemContextMenu(
    workspaceItem: WorkspaceTreeItem,
    menuOriginState: StateCell<MenuOrigin?>,
    isCursor: Boolean,
    filesTreeOptions: FilesTreeOptions,
) = noriaComposed { noriaContext ->
    with(noriaContext) {
        // The popup is shown while a menu origin is set
        val popupShownState = lens(menuOriginState, { it != null }, { origin, popupShown ->
            if (popupShown) origin else null
        })
        // Captured here so the click callback can build the MenuOrigin with it.
        val density = LocalDensity.current
        // Remembered so the same collector survives recomposition. It is shared by this modifier
        // and the menu contents.
        val actionContextCollector = remember { ActionContextCollector() }
        // A context click records where the menu opens, and writing a non-null origin is what
        // makes the popup appear.
        var modifier = Modifier
            .actionContextCollector(actionContextCollector)
            .contextMenuClickableModifier { event ->
                menuOriginState.update { MenuOrigin(event, density) }
            }
        // Only the cursor item binds the Open action id to a Show Context Menu action that works
        // on the same origin state.
        if (isCursor) {
            modifier = modifier.overrideContextActions(
                buildAction(WorkspaceTreeActionIds.Open.id, "Show Context Menu", ShowContextMenuAction(menuOriginState))
            )
        }
        // Closing the popup writes false through the lens, which resets the origin to null. The
        // position is read from the current origin.
        modifier.closeablePopup(
            popupShownState,
            menuOriginState.read().toPopupPosition(),
        ) {
            ContextMenuContents(
                actionContextCollector,
                workspaceItem,
                filesTreeOptions,
                popupShownState,
                menuOriginState
            )
        }
    }
}

/**
 * Returns the nearest folder that can take a drop. For example, a file under folder src yields
 * src, and src itself also yields src. A non-file item, or a chain with no directory, gives null.
 */
internal fun WorkspaceTreeItem.dropTargetFolder(): FileWorkspaceTreeItem? =
    when (this) {
        !is FileWorkspaceTreeItem -> null
        else ->
            if (combinedEntries().any { it is FSDirectory }) this
            else parent?.dropTargetFolder()
    }

/**
 * A combined folder counts as an ancestor only when it is last, and then the check goes against
 * its delegate, recursively. Otherwise the item and each of its parents are compared, so an item
 * is in its own subtree.
 */
internal fun WorkspaceTreeItem.isInSubtreeOf(other: FileWorkspaceTreeItem): Boolean =
    if (other is CombinedFolderWorkspaceTreeItem) {
        other.isLast && (this == other.delegate || isInSubtreeOf(other.delegate))
    } else {
        generateSequence(this) { it.parent }.any { it == other }
    }

// A combined folder being renamed is matched through the key of its delegate
internal fun renamingItem(workspaceItem: WorkspaceTreeItem): WorkspaceTreeItem? {
    val itemKey = workspaceItem.key
    val renamedItem = workspaceItem.root.renamedItem
    val combinedRenamedItem = (renamedItem as? CombinedFolderWorkspaceTreeItem)?.delegate
    val combinedRenamedItemKey = combinedRenamedItem?.key
    // The delegate check comes first, so the combined folder is returned in place of the item. A
    // plain key match returns the item itself.
    return when {
        combinedRenamedItemKey == itemKey -> renamedItem
        renamedItem?.key == itemKey -> workspaceItem
        else -> null
    }
}

@Composable
fun NoriaContext.renderDraggedItems(
    workspaceTreeItems: List<WorkspaceTreeItem>,
) {
    // A single file item shows the name of its first combined entry, which must exist. Any other
    // count, including zero, shows for example "3 items".
    val text = when (workspaceTreeItems.size) {
        1 -> {
            val workspaceTreeItem = workspaceTreeItems.first()
            when (workspaceTreeItem) {
                is FileWorkspaceTreeItem -> workspaceTreeItem.combinedEntries().first().name
                else -> workspaceTreeItem.name
            }
        }
        else -> "${workspaceTreeItems.size} items"
    }
    Box(
        modifier = Modifier
            .height(defaultTreeItemHeight())
            .padding(start = 6.dp)
            .border(
                2.dp,
                theme.get(ThemeKeys.listItemOutlinedDragAndDrop),
                RoundedCornerShape(4.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Adds a blurred layer, clipped to the border's rounded corners, behind the text.
        Box(
            Modifier
                .matchParentSize()
                .clip(RoundedCornerShape(4.dp))
                .blur(16.dp)
        )

        // Draws the text on one line in the default list item text colour, with a null second
        // argument to the string builder.
        UiText(
            text = buildStringWithMatcher(text, null, color = theme.get(ThemeKeys.listItemTextDefault)),
            textStyle = TextStyleKeys.default,
            paragraphStyle = NoriaParagraphStyle.oneLine,
            modifier = Modifier
                .padding(horizontal = 6.dp)
        )
    }
}
