package fleet.frontend.filetree

import androidx.compose.foundation.layout.RowScope
import fleet.compose.theme.components.UiText
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal object NameLabel : (RowScope) -> Unit {
  override fun invoke(rowScope: RowScope) {
    RTenterScope(rowScope, 59)
    // Fixed label text, so one shared object serves every row.
    rowScope.UiText("Name:")
    RTexitScope(rowScope)
  }
}
