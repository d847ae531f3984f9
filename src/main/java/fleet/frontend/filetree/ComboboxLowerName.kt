/*
 * A sort key that orders entries by their lowercased name, ignoring case.
 */
package fleet.frontend.filetree

import fleet.api.FileInfo

internal object ComboboxLowerName : (FileInfo) -> Comparable<*> {

  override fun invoke(it: FileInfo): Comparable<*> {
    return it.name.lowercase()
  }

}
