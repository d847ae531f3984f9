/*
 * Computes a row's horizontal indent from its depth index, adding a fixed root offset when roots
 * are collapsable.
 */
package fleet.frontend.filetree

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import noria.ClosureContext
import noria.ui.components.tree.defaultTreeXOffsetStep

internal class TreeItemIndent(
  private val filesTreeOptions: FilesTreeOptions,
) : (ClosureContext, Int) -> Dp {
  /**
   * With collapsableRoots, index 0 gives 0dp, index 1 gives 8dp, index 3 gives 8dp plus two
   * defaultTreeXOffsetStep; without it, index 3 gives two steps and indexes 0 and 1 give 0dp.
   */
  override fun invoke(thisTreeItem: ClosureContext, index: Int): Dp {
    // collapsable roots get an extra indent of at most 8dp
    return (if (filesTreeOptions.collapsableRoots) {
      val rootIndent = index.coerceIn(0, 1).times(8.dp)
      rootIndent
    } else {
      0.dp
    }) + (index - 1).coerceAtLeast(0) * defaultTreeXOffsetStep
  }
}
