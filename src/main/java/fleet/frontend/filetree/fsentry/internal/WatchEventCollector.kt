/*
 * Adapts a Watch-event collector: each value is cast to a nullable-pair list and wrapped in
 * FetchTriggerEvent.Watch.
 */
package fleet.frontend.filetree.fsentry.internal

import kotlinx.coroutines.flow.FlowCollector

internal class WatchEventCollector<T>(private val collector: FlowCollector<FetchTriggerEvent.Watch>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    collector.emit(FetchTriggerEvent.Watch(value as List<Pair<Int, String>?>))
  }
}
