/*
 * Same as RememberCallbackOne: calls onRemembered on the stored value and logs, rather than
 * rethrows, any Throwable, including a failed RememberObserver cast.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberCallbackTwo(private val remembered: Any) : () -> Unit {
  override fun invoke() {
    try {
      (remembered as RememberObserver).onRemembered()
    } catch (throwable: Throwable) {
      RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $remembered")
    }
  }
}
