/*
 * Draws the new-file text input for one dialog, wrapped in a single scope pair. The dialog is
 * fixed at construction, so every invocation draws input for that same dialog.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class FileTextInputBlock(private val dialog: FileDialogEntity) {
  @Composable
  operator fun invoke(context: NoriaContext) {
    RTenterScope(context, 57)
    context.newFileTextInput(dialog)
    RTexitScope(context)
  }
}
