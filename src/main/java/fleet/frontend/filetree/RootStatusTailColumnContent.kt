/*
 * Renders one project root inside a Compose column. The first row shows the root's label and a
 * slash-joined summary built from the sorted status list. It is followed by one indented row per
 * failed status, showing that status's reason. The failed list sets the colour of the first row
 * and also drives the extra rows. The order of the sorted list sets the order of the parts in the
 * summary.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.theme

import noria.ui.withModifier

class RootStatusTailColumnContent(
  private val failedStatuses: List<SharedProjectRootStatusEntity>,
  private val root: SharedProjectRootEntity,
  private val sortedStatuses: List<SharedProjectRootStatusEntity>,
) {
  @Composable
  operator fun invoke(uiScope: ColumnScope) {

    Row {
      
      // Any failed status gives both texts in the row the dangerous colour; otherwise both use the
      // primary colour.
      val color = if (failedStatuses.isNotEmpty()) {
        theme.get(ThemeKeys.textDangerous)
      }
      else {
        theme.get(ThemeKeys.textPrimary) }
      
      UiText(
        text = "${root.tag.label}: ",
        color = color,
        style = TextStyleKeys.defaultSemiBold,
      )
      
      // Statuses without a display name are skipped; a root without statuses is shown as ignored.
      val statusValue =
        sortedStatuses.takeIf { it.isNotEmpty() }
          ?.mapNotNull {
            // Example: Configuring with an empty description followed by Ready gives
            // "Configuring/Ready". If every status maps to null, the result is an empty string,
            // not "Ignored".
            when (val status = it.status) {
              is ProjectRootStatus.Configuring -> status.description.takeIf { it.isNotEmpty() } ?: "Configuring"
              // Opening is matched by equality, not by a type check.
              ProjectRootStatus.Opening -> "Initializing"
              is ProjectRootStatus.Ready -> "Ready"
              is ProjectRootStatus.Failed -> "Failed"
              else -> null
            }
          }
          ?.joinToString(
            separator = "/",
          )
        ?: "Ignored"
      
      UiText(statusValue, color)
    }
    
    for (status in failedStatuses) {
      
      // Each reason is indented 8dp and sits 4dp below the row above it.
      Row(Modifier.padding(start = 8.dp, top = 4.dp)) {
        
        withModifier(Modifier.widthIn(max = 200.dp)) {
          // Every entry in failedStatuses must hold a Failed status, or this cast throws; the
          // reason wraps within a 200dp maximum width.
          UiText(status.status.let { it as ProjectRootStatus.Failed }.reason, paragraphStyle = NoriaParagraphStyle.multiline)
        }
        
      }
      
    }
    
  }
}
