/*
 * Behaves the same way: invoking it runs onRemembered on the wrapped observer, and any Throwable,
 * including a failed cast, is caught and logged.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class OnRememberedCallbackAlt(private val observer: Any) : () -> Unit {
  override fun invoke() {
    try {
      (observer as RememberObserver).onRemembered()
    }
    catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $observer")
    }
  }
}
