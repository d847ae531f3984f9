/*
 * Supplier that always yields -1, the value the cursor mapper treats as no cursor.
 */
package fleet.frontend.filetree

private class CombinedFolderCellNoCursor : () -> Int {
    override fun invoke(): Int =
      -1
  }
