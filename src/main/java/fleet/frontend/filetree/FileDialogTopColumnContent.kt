/*
 * Draws the file dialog's top column. For a new-file dialog it first adds a custom Layout that
 * measures TitleColumnContent with TitleMeasurePolicy. In every case it then adds a Row of
 * navigation buttons styled with headerButtonStyle.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import fleet.compose.theme.components.ButtonStyle
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.NoriaContext
import noria.remember

internal class FileDialogTopColumnContent(
  private val dialog: FileDialogEntity,
  private val headerButtonStyle: ButtonStyle,
) {
  @Composable
  operator fun invoke(columnScope: ColumnScope): Unit {
    if (dialog.newFile) {
      // The cast throws ClassCastException unless the column scope is also a NoriaContext, which
      // is what provides remember here.
      val cScope: NoriaContext = columnScope as NoriaContext
      // The measure policy is remembered with a constant Unit key, so one instance is reused
      // across recompositions.
      Layout(
        content = { TitleColumnContent(dialog)(columnScope) },
        measurePolicy = cScope.remember(Unit) { MeasurePolicy(TitleMeasurePolicy) },
      )
    }
    Row { NavigationButtons(dialog, headerButtonStyle)(this) }
  }
}
