package fleet.frontend.filetree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.IOError
import fleet.compose.theme.components.ClickableIcon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.icons.IconKeys
import fleet.frontend.util.fileError

/**
 * Trailing row part for an entry that failed to load: an italic note with the error as tooltip,
 * then a reload button.
 */
@Composable
internal fun RowScope.RowContent(
  colors: ItemCellColors,
  error: IOError,
  entry: FSEntry,
) {

  Spacer(Modifier.width(8.dp))

  UiText("Failed to open",
         style = TextStyleKeys.defaultItalic,
         color = colors.secondaryText,
         modifier = Modifier.tooltip(fileError(error).message))
  Spacer(Modifier.width(4.dp))
  // Read here during composition, because the click handler runs later, outside composition, where
  // the local cannot be read.
  val pluginScope = LocalPluginScope.current
  ClickableIcon(IconKeys.reload,
                modifier = Modifier.tooltip("Reload"),
                color = colors.secondaryText) {
    // Dropping the fetch result makes the directory load again
    pluginScope.changeAsync {
      (entry.takeIfExists() as FSDirectory?)?.let {
        set(it, FSDirectory.fetchResultAttr, null)
      }
    }
  }
}
