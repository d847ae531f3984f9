/*
 * Predicate that is true only for a non-null directory that no longer exists; null gives false.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.fsentry.internal.FSDirectory

internal object IsDeletedDirectory : (FSDirectory?) -> Boolean {
  override fun invoke(dir: FSDirectory?): Boolean = dir != null && !dir.exists()
}
