/*
 * Defines the directory entity in the rhizomedb store, adding directory-only attributes on top of
 * the FSEntry mixin that the companion names as its parent. These are a transient mutex, a
 * persisted case-sensitivity flag, an optional single-child reference, and transient fetch request
 * and result slots; each property reads its attribute through delegation.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileInfo
import fleet.api.IOError
import fleet.api.RpcResult
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.serializer

data class FSDirectory(override val eid: Int) : FSEntry {
  companion object : EntityType<FSDirectory>(FSDirectory::class, ::FSDirectory, FSEntry.Companion) {
    val mutexAttr: Required<Mutex> = requiredTransient("mutex")
    val caseSensitivityAttr: Required<Boolean> = requiredValue("caseSensitivity", Boolean.serializer())
    val singleChildAttr: Optional<FSEntry> = optionalRef("singleChild")
    val fetchRequestAttr = optionalTransient<FetchRequest>("fetchRequest")
    /**
     * The result map is keyed by the same Pair<Int, String> shape as FSEntry.keyAttr.
     */
    val fetchResultAttr =
      optionalTransient<RpcResult<PersistentMap<Pair<Int, String>, FileInfo>, IOError>>("fetchResult")
  }

  val mutex by mutexAttr
  val caseSensitivity by caseSensitivityAttr
  val singleChild by singleChildAttr
  val fetchRequest by fetchRequestAttr
  val fetchResult by fetchResultAttr
}
