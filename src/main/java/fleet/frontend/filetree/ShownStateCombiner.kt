/*
 * Passes the completion result through while shown and yields null when hidden.
 */
package fleet.frontend.filetree

private object ShownStateCombiner : (PathCompletionResult?, Boolean) -> PathCompletionResult? {
  override fun invoke(
    currentCompletionResult: PathCompletionResult?,
    shown: Boolean,
  ): PathCompletionResult? = if (shown) currentCompletionResult else null
}
