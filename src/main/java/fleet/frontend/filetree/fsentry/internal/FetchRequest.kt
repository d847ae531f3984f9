package fleet.frontend.filetree.fsentry.internal

import kotlinx.serialization.Serializable

@Serializable
enum class FetchRequest {
  /**
   * Declaration order matters, because maxOf ranks by it: FETCH_WHILE_SINGLE_CHILD outranks
   * FETCH_SINGLE_LEVEL.
   */
  FETCH_SINGLE_LEVEL, FETCH_WHILE_SINGLE_CHILD;

  companion object {
    // A null request counts as absent; otherwise the later-declared entry wins.
    fun maxOf(r1: FetchRequest?, r2: FetchRequest?): FetchRequest? =
      when {
        r1 == null -> r2
        r2 == null -> r1
        else -> kotlin.comparisons.maxOf(r1, r2)
      }
  }

}
