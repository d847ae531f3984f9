/*
 * A sort key that puts directories and directory symlinks first, because false orders before true.
 */
package fleet.frontend.filetree

import fleet.api.FileInfo
import fleet.api.isDirectoryOrDirectorySymlink

internal object ComboboxFilesLast : (FileInfo) -> Comparable<*> {

  override fun invoke(it: FileInfo): Comparable<*> {
    return !isDirectoryOrDirectorySymlink(it)
  }

}
