/*
 * Calls onRemembered on the held object; a failed RememberObserver cast or a throwable from the
 * callback is logged with the object, not rethrown.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

private class RememberedNotifier1(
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
