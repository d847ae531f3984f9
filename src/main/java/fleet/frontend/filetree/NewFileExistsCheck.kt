/*
 * Reports whether an entry already exists at the new file's address.
 */
package fleet.frontend.filetree

import fleet.api.FileAddress
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress

internal class NewFileExistsCheck(private val newFileAddress: FileAddress) : () -> Boolean {
  override fun invoke(): Boolean = entryByFileAddress(newFileAddress) != null
}
