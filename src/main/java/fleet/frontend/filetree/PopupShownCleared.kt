/*
 * Update function that maps any popup-shown flag to false.
 */
package fleet.frontend.filetree

internal object PopupShownCleared : (Boolean) -> Boolean {
  override fun invoke(it: Boolean) = false
}
