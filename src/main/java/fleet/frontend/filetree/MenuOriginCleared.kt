/*
 * Update function that maps any menu origin, null included, to null.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

internal object MenuOriginCleared : (MenuOrigin?) -> MenuOrigin? {
  override fun invoke(it: MenuOrigin?): MenuOrigin? = null
}
