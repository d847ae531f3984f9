package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.getTheme
import noria.NoriaContext

internal fun cellColors(couldNotAccess: Boolean, customColorKey: ThemeKey<Color>?): @Composable NoriaContext.(ItemOpts) -> ItemCellColors =
  { opts ->
    val colors = fileItemCellColors(opts)
    when {
      // This branch is checked first, so an inaccessible entry is dimmed to secondary text even
      // when a custom colour key is given.
      couldNotAccess -> colors.copy(colors.secondaryText)
      customColorKey != null -> colors.copy(getTheme()[customColorKey])
      else -> colors
    }
  }
