/*
 * Lays out an action row. When a file-system service is available, it shows an Open button with an
 * inline shortcut hint and an 8 dp spacer. The Clone from Git button is shown in every case.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fleet.frontend.ui.components.ShortcutHintPosition
import fleet.frontend.ui.components.actionButton
import fleet.frontend.ui.triggers.GitActionId

import noria.model.CommonTrigger

@Composable
internal fun RowScope.NoRootsRowContent(hasFsService: Boolean) {
  if (hasFsService) {
    actionButton(
      CommonTrigger.Open,
      shortcutHintPosition = ShortcutHintPosition.Inline
    )
    Spacer(Modifier.width(8.dp))
  }
  actionButton(
    GitActionId.GitClone.id,
    "Clone from Git…",
    shortcutHintPosition = ShortcutHintPosition.Inline
  )
}
