/*
 * Applies the result of resolving a typed path to the file dialog in one change. It sets or clears
 * the target entry, adds the parent directory to the dialog's history, and sets or clears the
 * not-found validation error.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.FileDialogHistory
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.util.ValidationError

internal class ComboboxApplyMatch(
  private val query: String?,
  private val dialogData: FileDialogEntity,
  private val exactlyMatchingEntry: FSEntry?,
  private val parentDirectoryEntry: FSEntry?,
  private val currentDirectory: FSDirectory?,
) : (ChangeScope) -> Unit {

  override fun invoke(scope: ChangeScope) {
    // A null query clears the target. A non-null query with no existing exact match leaves the
    // previous target in place.
    if (query == null) {
      scope[dialogData, FileDialogEntity.targetEntryAttr] = null
    }
    else if (exactlyMatchingEntry != null && exactlyMatchingEntry.exists()) {
      scope[dialogData, FileDialogEntity.targetEntryAttr] = exactlyMatchingEntry
    }
    // History grows only when the parent is a directory other than the current one, so applying
    // again in the same directory adds nothing.
    if (parentDirectoryEntry is FSDirectory && currentDirectory != parentDirectoryEntry) {
      scope[dialogData.history, FileDialogHistory.historyAttr] = dialogData.history.history.add(parentDirectoryEntry)
    }
    // The error is set only for a non-null query without an existing match, so a null query always
    // clears it.
    scope[dialogData, FileDialogEntity.targetDirectoryValidationErrorAttr] = if ((exactlyMatchingEntry == null || !exactlyMatchingEntry.exists()) && query != null) {
      ValidationError("No file or folder with that name could be found")
    }
    else {
      null
    }
  }

}
