/*
 * Orders root status entities by an integer weight taken from each status, then compares the two
 * weights numerically.
 */
package fleet.frontend.filetree

import fleet.api.ProjectRootStatus
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootStatusEntity

// Failed statuses first, then those ready for requests, then the rest.
class RootStatusComparator<T> : Comparator<T> {

  override fun compare(a: T, b: T): Int {
    // Failed is tested before readiness, so a failed status weighs -1 whatever isReadyForRequests
    // reports.
    val weightA = when (val it = (a as SharedProjectRootStatusEntity).status) {
      is ProjectRootStatus.Failed -> -1
      else -> {
        if (it.isReadyForRequests) {
          0
        }
        else {
          1
        }
      }
    }
    val weightB = when (val it = (b as SharedProjectRootStatusEntity).status) {
      is ProjectRootStatus.Failed -> -1
      else -> {
        if (it.isReadyForRequests) {
          0
        }
        else {
          1
        }
      }
    }
    // Example: Failed (-1) against not ready (1) gives a negative result, and two ready statuses
    // (0, 0) compare equal.
    return compareValues(weightA, weightB)
  }

}
