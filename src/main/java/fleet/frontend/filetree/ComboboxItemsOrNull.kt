/*
 * A state update that replaces the completion result with the given items and the command's
 * first-item flag, or with null when the item list is empty.
 */
package fleet.frontend.filetree

import fleet.api.FileInfo

internal class ComboboxItemsOrNull(private val items: List<FileInfo>, private val pathCompletionCommand: PathCompletionCommand) : (PathCompletionResult?) -> PathCompletionResult? {

  override fun invoke(it: PathCompletionResult?): PathCompletionResult? {
    return if (items.isNotEmpty()) {
      PathCompletionResult(items, pathCompletionCommand.selectFirstItem)
    }
    else {
      null
    }
  }

}
