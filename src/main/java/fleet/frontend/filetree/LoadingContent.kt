/*
 * Draws a loading indicator: an 8 dp gap, a spinner and an italic "Loading…" label padded 4 dp on
 * each side, all in the cell's secondary text colour.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.compose.theme.keys.TextStyleKeys

import noria.NoriaContext

internal class LoadingContent(private val colors: ItemCellColors) {
  @Composable
  operator fun invoke(delayed: NoriaContext) {
    // The NoriaContext receiver is only brought into scope for the calls below, and no member of
    // it is used directly.
    with(delayed) {
      Spacer(modifier = Modifier.width(8.dp))
      ProgressSpinner(color = colors.secondaryText)
      UiText("Loading\u2026", color = colors.secondaryText, style = TextStyleKeys.defaultItalic, modifier = Modifier.padding(horizontal = 4.dp))
    }
  }
}
