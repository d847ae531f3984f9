/*
 * No-op drop-data handler, for places that require a callback but do nothing with the data.
 */
package fleet.frontend.filetree

import fleet.util.openmap.BoundedOpenMap

import noria.ui.input.pointer.DragAndDropTransferState

internal object IgnoreDropData : (BoundedOpenMap<DragAndDropTransferState, Any>) -> Unit {
    override fun invoke(it: BoundedOpenMap<DragAndDropTransferState, Any>) {
    }
  }
