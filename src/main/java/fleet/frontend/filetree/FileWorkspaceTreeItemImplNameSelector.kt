/*
 * Maps a file-system entry to its display name, or to an empty string once the entry no longer
 * exists.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.takeIfExists

import fleet.frontend.filetree.fsentry.internal.FSEntry

internal class FileWorkspaceTreeItemImplNameSelector : (FSEntry) -> CharSequence {
  override fun invoke(it: FSEntry): CharSequence {
    return it.takeIfExists()?.name ?: ""
  }
}
