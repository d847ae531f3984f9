/*
 * Renders a file dialog's DialogEntity by handing it to the context's fileDialog call, wrapped in
 * a single RTenterScope/RTexitScope pair keyed 23.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal object FileDialogExtRenderer {
  @Composable
  operator fun invoke(context: NoriaContext, entity: DialogEntity<FileDialogEntity>, options: RenderOptions) {
    RTenterScope(context, 23)
    context.fileDialog(entity)
    RTexitScope(context)
  }
}
