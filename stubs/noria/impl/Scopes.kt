// Stand-in for the host IDE's UI runtime (noria.impl): compiler-emitted scope markers, called with the context as first argument.
package noria.impl

/** Marks the start of a keyed group; Compose keeps its own groups, so nothing to do. */
fun RTenterScope(context: Any?, key: Int) {}

fun RTexitScope(context: Any?) {}

/** A closure keyed by [keys]; Compose tracks captures itself, so the function object is returned as is. */
fun <F> RTclosure(keys: Array<out Any?>, fn: F): F = fn

/** A closure keyed by one value. */
fun <F> RTclosure(key: Any?, fn: F): F = fn
