/*
 * Zero-argument action that sets the popup-shown state cell to false.
 */
package fleet.frontend.filetree

import noria.StateCell

internal class ClosePopupAction(private val popupShownState: StateCell<Boolean>) : () -> Unit {
  override fun invoke() {
    popupShownState.update(PopupShownCleared)
  }
}
