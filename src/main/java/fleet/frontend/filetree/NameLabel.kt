/*
 * Draws the fixed "Name:" text as a row child, wrapped in a single scope pair keyed 59 on the
 * given RowScope.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import fleet.compose.theme.components.UiText
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal object NameLabel {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    RTenterScope(rowScope, 59)
    rowScope.UiText("Name:")
    RTexitScope(rowScope)
  }
}
