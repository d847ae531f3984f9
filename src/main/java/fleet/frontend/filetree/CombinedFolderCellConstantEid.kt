/*
 * Eid mapper that ignores its index and returns the fixed eid.
 */
package fleet.frontend.filetree

private class CombinedFolderCellConstantEid(private val eid: Int) : (Int) -> Int {
    override fun invoke(index: Int): Int =
      eid
  }
