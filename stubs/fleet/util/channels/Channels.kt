// Stand-in for the host IDE's utilities: a channel handed out as its sending and receiving ends.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

fun <T> channels(capacity: Int): Pair<SendChannel<T>, ReceiveChannel<T>> = Channel<T>(capacity).let { it to it }
