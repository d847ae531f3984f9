/*
 * Suspending action that runs inside the saga started by PasteDroppedFiles. It hands the dragged
 * addresses and the target folder to pasteFilesAndRevealInFilesTree, and the scope argument goes
 * unused.
 */
package fleet.frontend.filetree

import fleet.api.FileAddress
import fleet.plugins.misc.frontend.clipboard.pasteFilesAndRevealInFilesTree

import kotlinx.coroutines.CoroutineScope

internal class PasteDraggedFiles(private val draggedFileAddresses: List<FileAddress>, private val targetFileAddress: FileAddress, private val isCopyModifier: Boolean) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
      // files are moved unless the copy modifier is held
      pasteFilesAndRevealInFilesTree(draggedFileAddresses, targetFileAddress, !isCopyModifier)
    }
  }
