package fleet.frontend.filetree

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity

/**
 * One entry of the root status popup: the project root's label with its statuses (failures
 * first), then the reason of each failure.
 */
@Composable
internal fun RootStatus(projectRoot: SharedProjectRootEntity, statuses: List<SharedProjectRootStatusEntity>) {
  val sortedStatuses = statuses.sortedWith(RootStatusComparator())
  val failedStatuses = sortedStatuses.filter { it.status is ProjectRootStatus.Failed }
  Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
    RootStatusTailColumnContent(failedStatuses, projectRoot, sortedStatuses)(this)
  }
}
