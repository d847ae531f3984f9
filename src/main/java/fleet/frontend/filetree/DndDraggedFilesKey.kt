package fleet.frontend.filetree

import fleet.util.openmap.Key
import noria.ui.input.pointer.DragAndDropTransferState

/**
 * Typed key for the tree items being dragged in a drag-and-drop transfer.
 */
object DndDraggedFilesKey : Key<List<FileWorkspaceTreeItem>, DragAndDropTransferState>
