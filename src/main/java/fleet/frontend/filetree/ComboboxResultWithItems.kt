/*
 * A state update that always replaces the completion result with the given items and the command's
 * first-item flag. Unlike ComboboxItemsOrNull, it does this even for an empty list.
 */
package fleet.frontend.filetree

import fleet.api.FileInfo

internal class ComboboxResultWithItems(private val items: List<FileInfo>, private val pathCompletionCommand: PathCompletionCommand) : (PathCompletionResult?) -> PathCompletionResult? {

  override fun invoke(it: PathCompletionResult?): PathCompletionResult? {
    return PathCompletionResult(items, pathCompletionCommand.selectFirstItem)
  }

}
