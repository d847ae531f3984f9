package fleet.frontend.filetree

import fleet.frontend.fsd.TooltipData
import noria.ClosureContext

/**
 * The closure context is unused; each call evaluates tooltip again.
 */
internal class PathTooltipProvider(
  private val tooltip: () -> TooltipData?,
) : (ClosureContext) -> TooltipData? {
  override fun invoke(closureContext: ClosureContext): TooltipData? = tooltip()
}
