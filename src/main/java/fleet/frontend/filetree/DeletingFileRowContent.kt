/*
 * Renders the tree row for a file that is being deleted: an 8 dp gap, a spinner, an italic label
 * in the secondary text colour, and a close icon with a Cancel tooltip. Clicking the icon runs
 * CancelDeletionClick, which stops the deletion job and removes the entity.
 * FileCellRemovingContent builds this content and invokes it on its receiving RowScope.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.compose.theme.components.ClickableIcon
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.components.progressIndicators.ProgressSpinner
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys

/**
 * File deletion progress reporter
 */
internal class DeletingFileRowContent(
  private val colors: ItemCellColors,
  private val text: String,
  private val deletingEntity: DeletingFileInTreeEntity,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(row: RowScope) {
    with(row) {
      Spacer(modifier = Modifier.width(8.dp))
      ProgressSpinner(color = colors.secondaryText)
      UiText(text, color = colors.secondaryText, style = TextStyleKeys.defaultItalic, modifier = Modifier.padding(horizontal = 4.dp))
      // The plugin scope is read here during composition, so the click handler captures the scope
      // that is current at this point in the tree.
      val pluginScope = LocalPluginScope.current
      ClickableIcon(
        iconKey = IconKeys.close,
        modifier = Modifier.tooltip("Cancel"),
        color = colors.secondaryText,
        onClick = CancelDeletionClick(deletingEntity, pluginScope),
      )
    }
  }
}

@Composable
internal fun RowScope.FileCellRemovingContent(colors: ItemCellColors, text: String, deletingEntity: DeletingFileInTreeEntity) =
  DeletingFileRowContent(colors, text, deletingEntity)(this)
