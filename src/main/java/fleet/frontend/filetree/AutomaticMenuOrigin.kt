/*
 * Ignores any previous menu origin and always returns MenuOrigin.Automatic.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

internal object AutomaticMenuOrigin : (MenuOrigin?) -> MenuOrigin {
  override fun invoke(origin: MenuOrigin?): MenuOrigin {
    return MenuOrigin.Automatic
  }
}
