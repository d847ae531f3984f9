/*
 * Update function that maps any menu origin, including null, to null.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

internal object ClearMenuOrigin : (MenuOrigin?) -> MenuOrigin? {
  override fun invoke(it: MenuOrigin?) = null
}
