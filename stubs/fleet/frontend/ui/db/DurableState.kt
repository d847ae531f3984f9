// Stand-in for the host IDE's UI state kept with entities: durable cells per entity and key, and cells over database values.
package fleet.frontend.ui.db

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.Snapshot
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.frontend.LocalPluginScope
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.StateCell
import noria.stateCell

/** Cells that outlive the composition of a view: one per entity and key, for as long as the host runs. */
private object DurableCells {
  val cells = HashMap<Pair<Int, String>, Any>()
}

/** The state [key] of [entity], created from [init] the first time it is asked for. */
@Suppress("UNCHECKED_CAST")
fun <T> NoriaContext.durableState(entity: Entity, key: String, init: () -> T): StateCell<T> =
  synchronized(DurableCells) {
    DurableCells.cells.getOrPut(entity.eid to "cell:$key") { stateCell(init()) } as StateCell<T>
  }

/** Like [durableState], as a Compose state. */
@Suppress("UNCHECKED_CAST")
fun <T> NoriaContext.durableMutableState(entity: Entity, key: String, init: () -> T): MutableState<T> =
  synchronized(DurableCells) {
    DurableCells.cells.getOrPut(entity.eid to "state:$key") { mutableStateOf(init()) } as MutableState<T>
  }

/**
 * A cell over a value of the database: reads go through [getter], updates are written by [setter]
 * in a change. Until that change is applied, reads see the value just written, so typing into an
 * input over the cell does not lag.
 */
@Composable
fun <T> NoriaContext.dbCell(getter: () -> T, setter: ChangeScope.(T) -> Unit): StateCell<T> {
  val pluginScope = LocalPluginScope.current
  val currentGetter = rememberUpdatedState(getter)
  val currentSetter = rememberUpdatedState(setter)
  return remember { DbCell(pluginScope, currentGetter, currentSetter) }
}

private class DbCell<T>(
  private val pluginScope: PluginScope,
  private val getter: State<() -> T>,
  private val setter: State<ChangeScope.(T) -> Unit>,
) : StateCell<T> {
  /** Values written but not yet applied, oldest first. */
  private val pending = mutableStateListOf<T>()

  override fun read(): T = if (pending.isNotEmpty()) pending.last() else getter.value()

  override fun update(f: (T) -> T) {
    val value = f(Snapshot.withoutReadObservation { read() })
    pending.add(value)
    val setter = setter.value
    pluginScope.launch {
      try {
        change { setter(value) }
      }
      finally {
        pending.removeAt(0)
      }
    }
  }
}
