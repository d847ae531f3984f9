/*
 * Predicate that is true whenever a menu origin is set; the context argument is ignored.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin
import noria.ClosureContext

internal object MenuOriginPresent : (ClosureContext, MenuOrigin?) -> Boolean {
  override fun invoke(lens: ClosureContext, it: MenuOrigin?): Boolean {
    return it != null
  }
}
