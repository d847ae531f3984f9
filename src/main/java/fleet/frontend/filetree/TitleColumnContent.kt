/*
 * Lays out the title column: first the new-file text input under a nonFocusable modifier, then a
 * full-height row holding the "Name:" label. Each part gets its own scope pair, keyed 58 and 60.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import fleet.compose.foundation.nonFocusable
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.withModifier

internal class TitleColumnContent(private val dialog: FileDialogEntity) {
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
    RTenterScope(columnScope, 58)
    withModifier(columnScope, Modifier.nonFocusable()) { FileTextInputBlock(dialog)(this) }
    RTexitScope(columnScope)
    RTenterScope(columnScope, 60)
    // fillMaxHeight gives the row the column's full height, so CenterVertically has room to centre
    // the label within it.
    Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) { NameLabel(this) }
    RTexitScope(columnScope)
  }
}
