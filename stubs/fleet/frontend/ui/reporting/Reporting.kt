// Stand-in for the host IDE's startup performance reporting (the stand-in host reports nothing).
package fleet.frontend.ui.reporting

import androidx.compose.runtime.Composable
import noria.NoriaContext

enum class Checkpoint { FILE_TREE_RENDERED }

/** Marks [checkpoint] as reached once the first frame is drawn; nothing collects these marks here. */
@Composable
fun NoriaContext.LaunchedOnFirstFrameFinished(checkpoint: Checkpoint) {
}
