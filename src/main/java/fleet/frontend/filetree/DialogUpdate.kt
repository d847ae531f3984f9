/*
 * Two dialog update kinds that carry the same entry and directory data, told apart only by their
 * type. Either field may be null.
 */
package fleet.frontend.filetree

import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry

internal sealed class DialogUpdate {
  abstract val entry: FSEntry?
  abstract val currentDirectory: FSDirectory?

  data class UpdateTarget(override val entry: FSEntry?, override val currentDirectory: FSDirectory?) : DialogUpdate()
  data class UpdateCursor(override val entry: FSEntry?, override val currentDirectory: FSDirectory?) : DialogUpdate()
}
