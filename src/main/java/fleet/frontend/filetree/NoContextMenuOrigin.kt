/*
 * Supplies a context-menu origin function that always returns null.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

internal object NoContextMenuOrigin: () -> MenuOrigin?  {
  override  operator fun invoke (): MenuOrigin?  = null
}
