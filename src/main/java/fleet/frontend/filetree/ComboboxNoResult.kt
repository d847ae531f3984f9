/*
 * A state update that ignores its input and always yields null, clearing the completion result.
 */
package fleet.frontend.filetree

internal object ComboboxNoResult : (PathCompletionResult?) -> PathCompletionResult? {

  override fun invoke(it: PathCompletionResult?): PathCompletionResult? {
    return null
  }

}
