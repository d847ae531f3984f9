/*
 * Orders map entries that pair a shared project root with its status list by a string key built
 * the same way for each side, then compares the two keys as strings, so the empty key sorts ahead
 * of every other key.
 */
package fleet.frontend.filetree

import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity

// Roots with a failed status get the empty key, roots without statuses "0", the rest their label.
class RootEntryComparator<T> : Comparator<T> {
  override
  fun compare(a: T, b: T): Int {
    // Both arguments must be entries of a root and its statuses; because of type erasure only the
    // Map.Entry part is checked at runtime.
    val rootA = a as Map.Entry<SharedProjectRootEntity, List<SharedProjectRootStatusEntity>>
    val sortKeyA = when {
      // The failed test runs first, so one failed status among several still gives the empty key.
      rootA.value.any { it.status is ProjectRootStatus.Failed } -> ""
      rootA.value.isEmpty() -> "0"
      else -> rootA.key.tag.label
    }
    val rootB = b as Map.Entry<SharedProjectRootEntity, List<SharedProjectRootStatusEntity>>
    val sortKeyB = when {
      rootB.value.any { it.status is ProjectRootStatus.Failed } -> ""
      rootB.value.isEmpty() -> "0"
      else -> rootB.key.tag.label
    }
    // Example: "" against "0" is negative, so a failed root comes before a root without statuses.
    return compareValues(sortKeyA, sortKeyB)
  }
}
