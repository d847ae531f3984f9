/*
 * Keeps the menu origin while visible is true; otherwise it yields null.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

internal object MenuOriginIfShown : (MenuOrigin?, Boolean) -> MenuOrigin? {
  override fun invoke(it: MenuOrigin?, visible: Boolean): MenuOrigin? = if (visible) it else null
}
