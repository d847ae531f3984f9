/*
 * Fills one file tree row: an optional file icon, then either a combined-folder cell or a plain
 * name cell, then optional tail content. Rows holding more than one combined entry are split into
 * CombinedFolderWorkspaceTreeItem segments, each drawn through CombinedFolderCell. Plain cells add
 * a symlink icon when the entry has a symlink target.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.text.TextSpec
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.fsd.fileIcon

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

internal class FileCellTreeItemDecoration (val treeItem: WorkspaceTreeItem,
                                           val entryName: String,
                                           val entryPath: String,
                                           val combinedEntries: List<FSEntry>?,
                                           val textStyle: ThemeKey<TextSpec>,
                                           val tailContent: (@Composable RowScope.(ItemCellColors) -> Unit)?
)  {
  @Composable
  operator fun invoke(rowScope: RowScope, path: TreePath, opts: TreeItemOpts, itemCellColors: ItemCellColors) {
    // Only rows that are not toggleable get an icon and a 4 dp spacer before the name.
    if (!opts.isToggleable) {
      RTenterScope(rowScope as NoriaContext, 179)
      // Uses the address-based icon when the item is a FileWorkspaceTreeItem with an address,
      // otherwise the icon derived from the name and path.
      val fileIcon = (treeItem as? FileWorkspaceTreeItem)?.fileAddress()?.let { address ->
        fileIcon(address)
      } ?: fileIcon(entryName, entryPath)
      rowScope.Icon(fileIcon)
      RTexitScope(rowScope)
      RTenterScope(rowScope, 180)
      Spacer(modifier = Modifier.width(4.dp))
      RTexitScope(rowScope)
    }
    when {
      // A null list or a single entry falls through to the plain cell.
      combinedEntries != null && combinedEntries.size > 1 -> {
        // The combined branch requires the tree item to be a FileWorkspaceTreeItem, which becomes
        // the parent of every segment.
        val parent = treeItem as FileWorkspaceTreeItem
        RTenterScope(rowScope as NoriaContext, 183)
        // Each segment is flagged last by equality with the final entry; for entries a, b, c the
        // flags are false, false, true.
        val items = combinedEntries.map { entry ->
          CombinedFolderWorkspaceTreeItem(entry, parent, entry == combinedEntries.last())
        }
        rowScope.CombinedFolderCell(parent, items, opts, itemCellColors, textStyle)
        RTexitScope(rowScope)
      }
      else -> {
        RTenterScope(rowScope as NoriaContext, 181)
        rowScope.SimpleFileCell(entryName, itemCellColors, textStyle, opts)
        RTexitScope(rowScope)
        if ((treeItem as? FileWorkspaceTreeItem)?.entry?.symlinkTarget != null) {
          RTenterScope(rowScope, 182)
          rowScope.symlinkIcon()
          RTexitScope(rowScope)
        }
      }
    }
    // Tail content comes after the cell and receives the same colors.
    when (tailContent) {
      null ->  Unit
      else -> tailContent(rowScope, itemCellColors)
    }
  }
}
