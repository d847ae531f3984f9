/*
 * Turns a flow of key lists into FetchTriggerEvent.Watch events by routing each upstream element
 * through WatchEventCollector.
 */
package fleet.frontend.filetree.fsentry.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WatchEventFlow(private val upstream: Flow<List<Pair<Int, String>?>>) : Flow<FetchTriggerEvent.Watch> {
  override suspend fun collect(collector: FlowCollector<FetchTriggerEvent.Watch>) {
    // Every collect call starts a new upstream collection.
    upstream.collect(WatchEventCollector(collector))
  }
}
