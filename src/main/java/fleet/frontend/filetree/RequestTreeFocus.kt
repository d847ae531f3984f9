/*
 * Wraps a FocusRequester as a no-argument callback that requests focus on it when invoked.
 */
package fleet.frontend.filetree

import androidx.compose.ui.focus.FocusRequester

internal class RequestTreeFocus(private val treeFocusRequester: FocusRequester) : () -> Unit {
  override fun invoke() { treeFocusRequester.requestFocus() }
}
