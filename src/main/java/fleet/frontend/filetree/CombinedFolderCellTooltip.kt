package fleet.frontend.filetree

import fleet.frontend.fsd.TooltipData

import noria.ClosureContext

/**
 * Ignores the closure context and returns whatever t yields, possibly null.
 */
private class CombinedFolderCellTooltip(private val t: () -> TooltipData?) : (ClosureContext) -> TooltipData? {
    override fun invoke(p1: ClosureContext): TooltipData? =
      t()
  }
