/*
 * Supplies the starting completion state, which is no result yet.
 */
package fleet.frontend.filetree

private object CompletionStateInitializer : () -> PathCompletionResult? {
  override fun invoke(): PathCompletionResult? {
    return null
  }
}
