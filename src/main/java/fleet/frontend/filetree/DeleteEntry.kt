package fleet.frontend.filetree

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.FileAddress
import fleet.common.fs.FsUndoableModelContext
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.kernel.change
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Deletes one entry (a folder with its contents) from disk. While it runs, a
 * [DeletingFileInTreeEntity] marks the entry, so its row shows the progress and a cancel button
 * that cancels the deletion job. The entry itself leaves the tree when the file system reports it
 * gone.
 */
internal suspend fun deleteEntry(entry: FSEntry, context: FsUndoableModelContext, fileAddress: FileAddress, commandTitle: String) {
  coroutineScope {
    // Started only once the marker holds it, so a cancel click always reaches the running job.
    val job = launch(start = CoroutineStart.LAZY) {
      val error = with(context) { fsModel(fileAddress) }?.deleteDirectoryRecursively(fileAddress.path)
      if (error != null) {
        KLoggers.logger(DeletingFileInTreeEntity::class).warn { "$commandTitle: could not delete $fileAddress: $error" }
      }
    }
    val marker = change {
      // The marker is unique per entry: an entry already being deleted is left to that deletion.
      if (!entry.exists() || entity(DeletingFileInTreeEntity.fsEntryAttr, entry) != null) null
      else new(DeletingFileInTreeEntity) {
        it[DeletingFileInTreeEntity.fsEntryAttr] = entry
        it[DeletingFileInTreeEntity.JobAttr] = job
      }
    }
    if (marker == null) {
      job.cancel()
      return@coroutineScope
    }
    try {
      job.join()
    }
    finally {
      withContext(NonCancellable) {
        change { marker.takeIfExists()?.let { delete(it) } }
      }
    }
  }
}
