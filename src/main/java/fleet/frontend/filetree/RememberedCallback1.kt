/*
 * Calls onRemembered on the wrapped value each time it is invoked, and logs any failure instead of
 * rethrowing it.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

class RememberedCallback1(private val value: Any?) : () -> Unit {
    override fun invoke() {
        onRememberedSafely()
    }

    private fun onRememberedSafely() {
        // A value that is not a RememberObserver fails the cast, which is logged like any other
        // error.
        try {
            (value as RememberObserver).onRemembered()
        } catch (error: Throwable) {
            val message = "Failed to call onRemembered on $value"
            RuntimeLogger.logger.error(error, message)
        }
    }
}
