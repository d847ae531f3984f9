// Stand-in for the host IDE's UI runtime (noria): composition context, state cells and scoped effects over Compose.
package noria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.DisallowComposableCalls
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.Snapshot

/** Any composition receiver (NoriaContext, RowScope, BoxScope, ...) counts as a context; the Compose composer carries the rest. */
typealias NoriaContext = Any

/**
 * First parameter of the host's closure objects. `ClosureContext` as a value is the one instance
 * callers hand in; functions taking any context (Any) are accepted where a closure is expected.
 */
typealias ClosureContext = ClosureContextValue

open class ClosureContextValue private constructor() {
  companion object Instance : ClosureContextValue()
}

/** A readable and updatable cell; reads inside a composition are observed. */
interface StateCell<T> {
  fun read(): T
  fun update(f: (T) -> T)
}

private class SnapshotStateCell<T>(private val state: MutableState<T>) : StateCell<T> {
  override fun read(): T = state.value
  override fun update(f: (T) -> T) {
    val old = Snapshot.withoutReadObservation { state.value }
    state.value = f(old)
  }
}

/** A cell over a snapshot state, usable outside composition too. */
fun <T> stateCell(initial: T): StateCell<T> = SnapshotStateCell(mutableStateOf(initial))

fun <T> StateCell<T>.readNonReactive(): T = Snapshot.withoutReadObservation { read() }

private class LensCell<T, R>(
  private val cell: StateCell<T>,
  private val get: (T) -> R,
  private val set: (T, R) -> T,
) : StateCell<R> {
  override fun read(): R = get(cell.read())
  override fun update(f: (R) -> R) = cell.update { t -> set(t, f(get(t))) }
}

/** A view of this cell: reads map through [get], updates write back through [set] (receiver: the old value). */
fun <T, R> StateCell<T>.lens(get: (T) -> R, set: T.(R) -> T): StateCell<R> =
  LensCell(this, get) { t, r -> t.set(r) }

internal fun <T, R> lensOf(cell: StateCell<T>, get: (T) -> R, set: (T, R) -> T): StateCell<R> = LensCell(cell, get, set)

@Composable
fun <T> NoriaContext.getCurrent(local: CompositionLocal<T>): T = local.current

@Composable
fun <T> NoriaContext.remember(calculation: @DisallowComposableCalls () -> T): T =
  androidx.compose.runtime.remember(calculation)

@Composable
fun <T> NoriaContext.remember(key: Any?, calculation: @DisallowComposableCalls () -> T): T =
  androidx.compose.runtime.remember(key, calculation)

/** A cell kept across recompositions; [keys] starting a new one from [init]. */
@Composable
fun <T> NoriaContext.state(vararg keys: Any?, init: () -> T): StateCell<T> =
  androidx.compose.runtime.remember(*keys) { stateCell(init()) }

/** The value of [f], recomputed when the state it reads or the captured values change. */
@Composable
fun <T> NoriaContext.memo(f: (NoriaContext) -> T): T {
  val current = rememberUpdatedState(f)
  val context = this
  return androidx.compose.runtime.remember { derivedStateOf { current.value(context) } }.value
}

/** A keyed group: its state starts afresh when [scopeKey] changes. */
@Composable
fun <T> NoriaContext.scope(scopeKey: Any?, block: @Composable NoriaContext.() -> T): T =
  key(scopeKey) { block() }

/** Runs [effect] after composition, again whenever [keys] change. */
@Composable
fun NoriaContext.sideEffect(vararg keys: Any?, effect: () -> Unit) {
  DisposableEffect(*keys) {
    effect()
    onDispose { }
  }
}

@Composable
fun NoriaContext._lambda(block: @Composable NoriaContext.() -> Unit) {
  block()
}

/** Runs [f] when this point leaves the composition. */
@Composable
fun NoriaContext.onDestroy(f: () -> Unit) {
  val current = rememberUpdatedState(f)
  DisposableEffect(Unit) {
    onDispose { current.value() }
  }
}
