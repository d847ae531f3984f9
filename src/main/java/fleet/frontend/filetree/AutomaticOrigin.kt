/*
 * Update function that replaces any menu origin with automatic placement.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

internal object AutomaticOrigin : (MenuOrigin?) -> MenuOrigin {

  override fun invoke(it: MenuOrigin?) = MenuOrigin.Automatic
}
