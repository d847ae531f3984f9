// Stand-in for the host IDE's file-system API: results of file-system requests.
package fleet.api

/** The outcome of a request: a value or an error. */
sealed class RpcResult<out T, out E> {
  data class Success<out T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<out E>(val error: E) : RpcResult<Nothing, E>()

  val isSuccess: Boolean get() = this is Success
  val isFailure: Boolean get() = this is Failure

  fun getOrNull(): T? = (this as? Success)?.value

  fun getOrThrow(): T = when (this) {
    is Success -> value
    is Failure -> throw (error as? Throwable ?: IllegalStateException(error.toString()))
  }

  companion object {
    fun <T, E> success(value: T): RpcResult<T, E> = Success(value)
    fun <T, E> failure(error: E): RpcResult<T, E> = Failure(error)
  }
}

fun <E> errorOrNull(result: RpcResult<*, E>): E? = (result as? RpcResult.Failure)?.error

/** The value, or the error thrown. */
fun <T> RpcResult<T, *>.unwrap(): T = getOrThrow()
