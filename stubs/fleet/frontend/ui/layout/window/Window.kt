// Stand-in for the host IDE's window: the window entity local and drag-and-drop keys of dragged files.
package fleet.frontend.ui.layout.window

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import fleet.api.FileAddress
import fleet.frontend.layout.WindowEntity
import fleet.util.openmap.Key
import noria.ui.input.pointer.DragAndDropTransferState

/** The window the composed content is in. */
val LocalWindowEntity: ProvidableCompositionLocal<WindowEntity> =
  staticCompositionLocalOf { error("No window provided around this content") }

/** The addresses of the files being dragged. */
object DndFileAddressesKey : Key<List<FileAddress>, DragAndDropTransferState>

/** Set by a drop target that moves (not copies) the dragged files. */
object DndMoveFileAddressesEnabledKey : Key<Boolean, DragAndDropTransferState>
