// Stand-in for the host IDE's entity database: reads (attributes, lookups, existence, cached queries).
package com.jetbrains.rhizomedb

import java.util.concurrent.ConcurrentHashMap

class EntityDoesNotExistException(message: String) : IllegalStateException(message)

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getRequired(attr: Attributes<*>.Required<T>): T {
  val db = currentDb()
  if (!db.exists(eid)) throw EntityDoesNotExistException("$this does not exist (reading $attr)")
  return (db.read(eid, attr) ?: throw IllegalStateException("$this has no value for required $attr")) as T
}

@Suppress("UNCHECKED_CAST")
fun <T> Entity.getOptional(attr: Attributes<*>.Optional<T>): T? = currentDb().read(eid, attr) as T?

fun Entity.exists(): Boolean = currentDb().exists(eid)

fun <E : Entity> E.takeIfExists(): E? = takeIf { it.exists() }

/** The entity with this id, as an instance of its own type, or null if it does not exist. */
fun entity(eid: EID): Entity? = currentDb().entity(eid)

/** The entity whose [attr] holds [value] (meant for unique attributes). */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entity(attr: Attributes<E>.Attribute<out T>, value: T): E? =
  currentDb().let { db -> db.lookup(attr, value).firstOrNull()?.let { db.entity(it) } } as E?

/** Every entity whose [attr] holds [value]. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attr: Attributes<E>.Attribute<out T>, value: T): Set<E> =
  currentDb().let { db -> db.lookup(attr, value).mapNotNullTo(LinkedHashSet()) { db.entity(it) } } as Set<E>

@JvmName("entityByAttribute")
fun <E : Entity, T> Attributes<E>.Attribute<out T>.entity(value: T): E? = entity(this, value)

@JvmName("entitiesByAttribute")
fun <E : Entity, T> Attributes<E>.Attribute<out T>.entities(value: T): Set<E> = entities(this, value)

/** Marker of the query context. */
interface Q

/** Receiver of a [CachedQuery]: reads go to [db]. */
class DbContext<out QQ>(val db: Db)

/** A query whose result is kept until the database changes; equal queries share one result. */
interface CachedQuery<T> {
  fun DbContext<Q>.query(): T
}

private object QueryCache {
  @Volatile
  var db: Db? = null
  val results = ConcurrentHashMap<CachedQuery<*>, Any>()
  val NULL = Any()
}

@Suppress("UNCHECKED_CAST")
fun <T> cachedQuery(query: CachedQuery<T>): T {
  val db = currentDb()
  // Inside a transaction the value is still changing: no caching.
  if (currentTransaction.get() != null) return with(query) { DbContext<Q>(db).query() }
  synchronized(QueryCache) {
    if (QueryCache.db !== db) {
      QueryCache.results.clear()
      QueryCache.db = db
    }
  }
  val cached = QueryCache.results[query]
  if (cached != null) return (if (cached === QueryCache.NULL) null else cached) as T
  val result = withDb(db) { with(query) { DbContext<Q>(db).query() } }
  if (QueryCache.db === db) QueryCache.results[query] = result ?: QueryCache.NULL
  return result
}
