package fleet.frontend.filetree

import fleet.util.openmap.Key
import noria.ui.input.pointer.DragAndDropTransferState

/**
 * Typed key for the folder item targeted by a drag-and-drop transfer.
 */
object DndTargetFolderKey : Key<FileWorkspaceTreeItem, DragAndDropTransferState>
