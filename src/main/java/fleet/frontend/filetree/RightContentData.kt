package fleet.frontend.filetree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.compose.theme.IconKey
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.filetree.fsentry.internal.FSEntry

/**
 * Content shown at the right edge of a file row (VCS status, plug-in contributions).
 */
sealed interface RightContentData {
  data class Icon(val icon: IconKey, val tooltip: String?) : RightContentData
}

@Composable
internal fun RowScope.RightContentContent(rightContentDataList: List<RightContentData>) {
  for (data in rightContentDataList) {
    when (data) {
      is RightContentData.Icon ->
        Icon(data.icon, DpSize(16.dp, 16.dp), data.tooltip?.let { Modifier.tooltip(it) } ?: Modifier)
    }
  }
}

/**
 * Asks every registered cell extender for the row of [fileAddress]; null when none has anything.
 */
internal suspend fun performChangeRootTreesCellHighlighting(
  entry: FSEntry,
  fileAddress: FileAddress,
  extenders: Iterable<FilesTreeCellExtenderEntity>,
): List<RightContentData>? {
  if (!entry.exists()) return null
  return extenders
    .filter { it.exists() }
    .flatMap { it.extender.rightContent(fileAddress).orEmpty() }
    .takeIf { it.isNotEmpty() }
}
