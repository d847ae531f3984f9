/*
 * Invoking it calls onRemembered on the wrapped object, and a failed cast to RememberObserver or
 * any other thrown error is logged instead of propagated.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class OnRememberedCallback(private val observer: Any) : () -> Unit {
  override fun invoke() {
    try {
      (observer as RememberObserver).onRemembered()
    }
    catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $observer")
    }
  }
}
