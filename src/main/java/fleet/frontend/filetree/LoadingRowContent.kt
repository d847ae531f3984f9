/*
 * Shows a loading notice for a row's children by passing LoadingContent to Delayed, which supplies
 * the context that LoadingContent is invoked with.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import fleet.compose.theme.components.Delayed
import fleet.compose.theme.components.ItemCellColors

/**
 * Children loading notification
 */
internal class LoadingRowContent(private val colors: ItemCellColors) {
  @Composable
  operator fun invoke(row: RowScope) {
    with(row) {
      Delayed(content = { LoadingContent(colors)(it) })
    }
  }
}
