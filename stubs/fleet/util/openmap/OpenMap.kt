// Stand-in for the host IDE's utilities: typed heterogeneous maps (keys carry their value type).
package fleet.util.openmap

import kotlinx.collections.immutable.PersistentMap

/** A key whose values have type [V]; [B] bounds the maps it may be used in. */
interface Key<V, out B>

/** An immutable map from typed keys to values. */
@Suppress("UNCHECKED_CAST")
class BoundedOpenMap<in B, out V>(internal val map: PersistentMap<Key<*, *>, Any>) {
  operator fun <T> get(key: Key<T, B>): T? = map[key] as T?

  operator fun contains(key: Key<*, B>): Boolean = map.containsKey(key)

  fun <T> assoc(key: Key<T, B>, value: T): BoundedOpenMap<@UnsafeVariance B, V> =
    BoundedOpenMap(map.putting(key, value as Any))

  fun dissoc(key: Key<*, B>): BoundedOpenMap<@UnsafeVariance B, V> = BoundedOpenMap(map.removing(key))

  override fun equals(other: Any?): Boolean = other is BoundedOpenMap<*, *> && other.map == map
  override fun hashCode(): Int = map.hashCode()
  override fun toString(): String = map.toString()
}

/** A mutable builder of a [BoundedOpenMap]. */
@Suppress("UNCHECKED_CAST")
class MutableBoundedOpenMap<in B, out V>(private var map: PersistentMap<Key<*, *>, Any>) {
  operator fun <T> set(key: Key<T, B>, value: T) {
    map = map.putting(key, value as Any)
  }

  operator fun <T> get(key: Key<T, B>): T? = map[key] as T?

  fun persistent(): BoundedOpenMap<@UnsafeVariance B, V> = BoundedOpenMap(map)

  companion object {
    fun from(map: PersistentMap<Key<*, *>, Any>): MutableBoundedOpenMap<Any?, Any> = MutableBoundedOpenMap(map)
  }
}
