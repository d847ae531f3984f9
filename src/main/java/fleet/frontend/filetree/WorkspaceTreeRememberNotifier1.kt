/*
 * Builds a callback that casts the value to RememberObserver and calls onRemembered, logging any
 * failure, including a failed cast.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.RuntimeLogger

fun WorkspaceTreeRememberNotifier1(rem: Any?): () -> Unit = {
  try {
    (rem as RememberObserver).onRemembered()
  }
  catch (t: Throwable) {
    RuntimeLogger.logger.error(t, "Failed to call onRemembered on $rem")
  }
}
