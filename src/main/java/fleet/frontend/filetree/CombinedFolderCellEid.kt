/*
 * Eid mapper that ignores its input and returns the item's entry eid.
 */
package fleet.frontend.filetree

internal class CombinedFolderCellEid(private val item: CombinedFolderWorkspaceTreeItem) : (Int) -> Int {
    override fun invoke(it: Int): Int =
      item.entry.eid
  }
