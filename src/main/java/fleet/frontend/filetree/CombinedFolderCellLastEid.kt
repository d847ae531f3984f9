/*
 * Maps any input to the last combined item's entry eid; an empty list throws.
 */
package fleet.frontend.filetree

private class CombinedFolderCellLastEid(private val combinedItems: MutableList<CombinedFolderWorkspaceTreeItem>) : (Int) -> Int {
    override fun invoke(it: Int): Int =
      combinedItems.last().entry.eid
  }
