/*
 * Turns each path-completion command read from the channel into suggestions for the file dialog's
 * combobox. The typed text is parsed as a path and split into a parent directory and a partial
 * name. The parent is listed, and its children are filtered, sorted and written to
 * completionState, and then a matching event is recorded through change. Blank or unparsable text
 * yields the filesystem roots instead. A listing failure is reported as an error, while any other
 * exception closes the dialog.
 */
package fleet.frontend.filetree

import fleet.api.FileInfo
import fleet.api.FileType
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.isDirectoryOrDirectorySymlink
import fleet.api.separator
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.currentDirectory
import fleet.frontend.filetree.fsentry.internal.reifyFsEntry
import fleet.kernel.change
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.consumeAsFlow
import noria.StateCell
import java.util.concurrent.CancellationException

internal suspend fun collectPathCompletions(dialogData: FileDialogEntity,
                                            completionReceiveChannel: ReceiveChannel<PathCompletionCommand>,
                                            completionState: StateCell<PathCompletionResult?>) {
  val fs = dialogData.history.fs
  // Commands are handled one at a time in arrival order, and collection lasts until the channel
  // closes.
  completionReceiveChannel.consumeAsFlow().collect { completionCommand ->
    try {
      val query = completionCommand.text
      val path = ProtocolPath.ofOrNull(query, fs.os)
      if (path == null || query.isBlank()) {
        // can't parse or nothing typed => pick all roots as viable suggestions
        val items = fs.roots.map { FileInfo(it.toString(), FileType.Directory) }
        completionState.update(ComboboxResultWithItems(items, completionCommand))
        change(ComboboxClearTargetError(dialogData))
      }
      else {
        // can parse, but the query might not be point to an existing path/directory
        val (validatedParentPath, queriedFileNameOrNull) = when {
          // Unless the text ends in a separator or a trailing dot segment, the last component is
          // the partial name: "/home/us" gives parent "/home" and name "us", while "/home/" lists
          // "/home" with no name.
          !query.endsWithValidSeparator(fs.os) && !query.endsWith("${fs.os.separator}.") && !query.endsWith("/.") -> path.copy(components = path.components.dropLast(1)) to path.components.lastOrNull()
          else -> path to null
        }

        val fsEntry = currentDirectory(dialogData)
        val validatedParentDirectory = reifyFsEntry(fs, validatedParentPath, true)
        val possiblyCurrentEntry = queriedFileNameOrNull?.let {
          reifyFsEntry(fs, path, true)
        }

        when (val childrenResult = fs.listDirectory(validatedParentPath, !dialogData.settings.showHiddenFiles)) {
          is RpcResult.Failure -> {
            val error = childrenResult.error
            completionState.update(ComboboxNoChildren)
            change(ComboboxChildrenError(dialogData, error))
          }
          else -> if (childrenResult.isSuccess) {
            val children = childrenResult.getOrThrow()
            val filteredChildren = children.filter { file ->
              // take all files that start with user's query
              val matchesSmartQuery = when {
                queriedFileNameOrNull == null -> true
                // An exact name is kept only if it is a directory; otherwise the name must start
                // with the query ignoring case, so "us" matches "Users" and "usr".
                file.name == queriedFileNameOrNull -> file.isDirectoryOrDirectorySymlink // if queried exactly, take directory
                else -> file.name != queriedFileNameOrNull && file.name.startsWith(queriedFileNameOrNull, ignoreCase = true)
              }
              // True when hidden files are shown or the file is not marked hidden; missing
              // attributes count as not hidden.
              val isHiddenFile = dialogData.settings.showHiddenFiles || !(file.attributes?.isHidden ?: false)
              val shouldIncludeFile = dialogData.allowFile || file.isDirectoryOrDirectorySymlink
              matchesSmartQuery && isHiddenFile && shouldIncludeFile
            }

            val sorted = filteredChildren.sortedWith(compareBy(
              // directories should come first
              { !(it.isDirectoryOrDirectorySymlink) },
              { it.name.lowercase() }))

            // Each name becomes the full joined path under the parent, so a chosen item can
            // replace the whole query.
            val suggestedChildren = sorted.map { fileInfo ->
              fileInfo.copy(name = validatedParentPath.child(fileInfo.name).joinToString())
            }
            completionState.update(ComboboxItemsOrNull(suggestedChildren, completionCommand))
            change(ComboboxApplyMatch(query = queriedFileNameOrNull,
                                      dialogData = dialogData,
                                      exactlyMatchingEntry = possiblyCurrentEntry,
                                      parentDirectoryEntry = validatedParentDirectory,
                                      currentDirectory = fsEntry))
          }
        }
      }
    }
    catch (ce : CancellationException) {
      // Rethrown so that cancellation stops collection instead of closing the dialog below.
      throw ce
    }
    catch (error: Throwable) {
      // Any other failure clears the suggestions, logs, and closes the dialog.
      completionState.update(ComboboxNoResult)
      logger.error(error) { "Cannot show files in file dialog" }
      change { closeDialog(dialogData) }
    }
  }
}
