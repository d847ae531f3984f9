package fleet.frontend.filetree

import fleet.util.openmap.Key
import noria.ui.input.pointer.DragAndDropTransferState

/**
 * Typed key for a flag in the drag-and-drop transfer that controls moving files.
 */
object DndMoveFilesEnabledKey : Key<Boolean, DragAndDropTransferState>
