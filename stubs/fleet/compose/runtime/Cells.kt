// Stand-in for the host IDE's cell helpers: a derived value cell and a composable that consumes it.
package fleet.compose.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import noria.NoriaContext

/** A cell that recomputes [compute] whenever the snapshot state it reads changes. */
@Composable
fun <T> NoriaContext.rememberCell(compute: () -> T): State<T> = remember { derivedStateOf(compute) }

/** Renders [content] with the cell; only [content] recomposes when the cell changes. */
@Composable
fun <T> NoriaContext.CellConsumer(cell: State<T>, content: @Composable (State<T>) -> Unit) {
  content(cell)
}
