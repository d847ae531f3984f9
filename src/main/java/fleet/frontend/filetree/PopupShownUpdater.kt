/*
 * Writes the shown flag back: true keeps the given origin, false clears it to null.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

private val PopupShownUpdater: (MenuOrigin?, Boolean) -> MenuOrigin? = { origin, it ->
  when (it) {
    true -> origin
    else -> null
  }
}
