/*
 * Renders the dialog's new-file name text input without adding a modifier of its own.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.NoriaContext

@Composable
internal fun NoriaContext.newFileInputContent(dialog: FileDialogEntity) {
    newFileTextInput(dialog)
}
