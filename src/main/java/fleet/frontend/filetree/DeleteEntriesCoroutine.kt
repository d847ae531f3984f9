/*
 * Deletes a set of file-tree entries, each in its own coroutine. When the new-undo setting is on,
 * it also records a RemovePaths undo command from the file view for the addresses of `entries`.
 */
package fleet.frontend.filetree

import fleet.api.FileAddress
import fleet.common.fs.FsUndoableModelContext
import fleet.common.settings.querySettings
import fleet.common.undo.FileViewOrigin
import fleet.common.undo.executeUndoCommand
import fleet.common.undo.newUndoEnabled
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.undo.RemovePaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteEntriesCoroutine(
    private val fileAddressToEntryToDelete: Map<FileAddress, FSEntry>,
    private val entries: List<FSEntry>,
    private val context: FsUndoableModelContext,
    private val commandTitle: String,
) {
  
  
  /**
   * Launches one deletion per map pair in the given scope without joining the jobs here, so the
   * undo command below is built and executed right after the deletions are started.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    // Each entry is deleted in its own coroutine
    fileAddressToEntryToDelete.forEach { (fileAddress, entry) ->
      scope.launch {
        deleteEntry(entry, context, fileAddress, commandTitle)
      }
    }
    
    val undoCommand = if (querySettings(newUndoEnabled, null)) {
      // Paths come from `entries`, not from the map keys. The set drops duplicates, so two entries
      // sharing one address yield a single path.
      val paths = entries.map { it.fileAddress() }.toSet()
      RemovePaths(paths)
    } else {
      null
    }
    
    if (undoCommand != null) executeUndoCommand(undoCommand, FileViewOrigin)
  }
}
