package fleet.frontend.filetree

import fleet.frontend.fsd.TooltipData

import noria.ClosureContext

/**
 * Ignores the closure context and returns whatever tooltip yields, possibly null.
 */
private class CombinedFolderCellTooltip(private val tooltip: () -> TooltipData?) : (ClosureContext) -> TooltipData? {
    override fun invoke(context: ClosureContext): TooltipData? =
      tooltip()
  }
