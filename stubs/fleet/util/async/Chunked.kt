// Stand-in for the host IDE's utilities: batching a flow's bursts.
package fleet.util.async

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.produceIn

/** Emits, as one list, each element together with all those already waiting behind it. */
fun <T> Flow<T>.chunked(): Flow<List<T>> = channelFlow {
  val upstream = this@chunked.buffer(Channel.UNLIMITED).produceIn(this)
  for (first in upstream) {
    val batch = mutableListOf(first)
    while (true) {
      batch.add(upstream.tryReceive().getOrNull() ?: break)
    }
    send(batch)
  }
}
