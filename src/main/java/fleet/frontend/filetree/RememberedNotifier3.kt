/*
 * Calls onRemembered on the held object, catching every throwable, including the cast failure, and
 * logging it instead of letting it propagate.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

private class RememberedNotifier3(
  private val remembered: Any,
) : () -> Unit {
  override fun invoke() {
    try {
      (remembered as RememberObserver).onRemembered()
    } catch (throwable: Throwable) {
      RuntimeLogger.logger.error(throwable, "Failed to call onRemembered on $remembered")
    }
  }
}
