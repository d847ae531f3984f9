// Stand-in for the host IDE's UI runtime (noria): the lens form called with the cell as first argument.
package noria

/** A Boolean (or other) view of [cell]; [set] gets the old value and the new view value. */
fun <T, R> lens(cell: StateCell<T>, get: (T) -> R, set: (T, R) -> T): StateCell<R> = lensOf(cell, get, set)
