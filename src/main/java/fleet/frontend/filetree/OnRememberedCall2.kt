/*
 * Wraps a call to onRemembered on a stored object as a no-argument function.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class OnRememberedCall2(private val remembered: Any) : () -> Unit {
  override fun invoke() {
    // A failed cast is caught and logged too.
    try {
      (remembered as RememberObserver).onRemembered()
    } catch (t: Throwable) {
      RuntimeLogger.logger.error(t, "Failed to call onRemembered on $remembered")
    }
  }
}
