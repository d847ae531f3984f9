package fleet.frontend.filetree

import noria.ui.components.tree.TreeItemOpts

private class CombinedFolderCellCursorEid(private val opts: TreeItemOpts, private val combinedItems: MutableList<CombinedFolderWorkspaceTreeItem>) : (Int) -> Int {
    // -1 means no cursor; on a cursor row it falls back to the innermost folder
    override fun invoke(it: Int): Int =
      if (opts.isCursor) {
        // On a cursor row last() throws if combinedItems is empty.
        if (it == -1) combinedItems.last().entry.eid
        else it
      }
      else -1
  }
