/*
 * Supplies the initial menu origin: null, meaning no origin recorded yet.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

private object MenuOriginDefault : () -> MenuOrigin? {
  override fun invoke(): MenuOrigin? {
    return null
  }
}
