package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import fleet.compose.foundation.nonFocusable
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.NoriaContext
import noria.ui.withModifier

// Layout content: the name input, kept out of focus traversal.
@Composable
internal fun NoriaContext.nonFocusableNewFileLayoutContent(dialog: FileDialogEntity) {
    // The wrapper applies to everything the input content emits.
    withModifier(Modifier.nonFocusable()) {
        newFileInputContent(dialog)
    }
}
