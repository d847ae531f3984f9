// Stand-in for the host IDE's UI runtime (noria.impl): the same scope markers called on the context.
package noria.impl

fun Any.RTenterScope(key: Int) {}

fun Any.RTexitScope() {}
