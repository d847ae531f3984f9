/*
 * Maps a completion result to the shown flag, which is true exactly when the result is non-null.
 */
package fleet.frontend.filetree

import noria.ClosureContext

private object ShownStateLens : (ClosureContext, PathCompletionResult?) -> Boolean {
  override fun invoke(context: ClosureContext, completionResult: PathCompletionResult?): Boolean {
    return completionResult != null
  }
}
