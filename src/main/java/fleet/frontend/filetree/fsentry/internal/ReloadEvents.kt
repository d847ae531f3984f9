/*
 * Runs the reload query for one directory and feeds its results to reloadCollector, handing it the
 * shared fetchResult reference and the enclosing producer scope; the call suspends until
 * collection ends.
 */
package fleet.frontend.filetree.fsentry.internal

import fleet.api.FileInfo
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

context(ProducerScope<FetchTriggerEvent.Reload>)
internal suspend fun reloadEvents(
  directory: FSDirectory,
  fetchResult: Ref.ObjectRef<RpcResult<PersistentMap<Pair<Int, String>, FileInfo>, IOError>?>,
) {
  query(reloadQuery(directory))
    .collect(reloadCollector(fetchResult, this@ProducerScope))
}
