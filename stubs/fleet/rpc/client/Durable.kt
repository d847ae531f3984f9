// Stand-in for the host IDE's RPC client: re-running a request body after a failure.
package fleet.rpc.client

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/** Runs [body] until it completes without an exception; failures are printed and retried after a second. */
suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T {
  while (true) {
    try {
      return coroutineScope { body() }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      System.err.println("durable: retrying after $e")
      delay(1000)
    }
  }
}
