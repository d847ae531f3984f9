/*
 * Maps a file-system entry to its parent, or to null when the entry no longer exists.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.fsentry.internal.FSEntry

internal object ExistingParent : (FSEntry) -> FSEntry? {
  override fun invoke(it: FSEntry): FSEntry? =
    if (it.exists().not()) null else it.parent
}
