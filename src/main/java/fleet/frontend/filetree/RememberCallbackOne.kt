/*
 * Callback that calls onRemembered on the stored value and logs any failure instead of throwing
 * it. The cast is inside the try, so a value that is not a RememberObserver is logged too.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberCallbackOne(private val remembered: Any) : () -> Unit {
  override fun invoke() {
    try {
      (remembered as RememberObserver).onRemembered()
    } catch (throwable: Throwable) {
      RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $remembered")
    }
  }
}
