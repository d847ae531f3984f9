// Stand-in for the host IDE's entity database: the immutable database value and its one current instance.
package com.jetbrains.rhizomedb

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

typealias AnyAttribute = Attributes<*>.Attribute<*>

internal class EntityRecord(val type: EntityType<*>, val values: PersistentMap<AnyAttribute, Any>)

/**
 * One immutable value of the database. Ref attributes hold the eid of the referenced entity; the
 * [index] maps (indexed or ref attribute, stored value) to the entities holding it.
 */
class Db internal constructor(
  internal val records: PersistentMap<EID, EntityRecord>,
  internal val byType: PersistentMap<EntityType<*>, PersistentSet<EID>>,
  internal val index: PersistentMap<AnyAttribute, PersistentMap<Any, PersistentSet<EID>>>,
  internal val nextEid: EID,
) {
  fun exists(eid: EID): Boolean = records.containsKey(eid)

  fun entity(eid: EID): Entity? = records[eid]?.type?.factory?.invoke(eid)

  internal fun raw(eid: EID, attr: AnyAttribute): Any? = records[eid]?.values?.get(attr)

  /** The value of [attr] on [eid], with refs turned back into entities. */
  internal fun read(eid: EID, attr: AnyAttribute): Any? {
    val raw = raw(eid, attr) ?: return null
    return if (attr.isRef) entity(raw as EID) else raw
  }

  internal fun key(attr: AnyAttribute, value: Any): Any = if (attr.isRef) (value as Entity).eid else value

  /** Eids whose [attr] equals [value] (an entity for refs). */
  internal fun lookup(attr: AnyAttribute, value: Any?): List<EID> {
    if (value == null) return emptyList()
    val key = key(attr, value)
    return if (attr.isIndexed) {
      index[attr]?.get(key)?.toList() ?: emptyList()
    }
    else {
      records.entries.filter { it.value.values[attr] == key }.map { it.key }.sorted()
    }
  }

  @Suppress("UNCHECKED_CAST")
  internal fun <E : Entity> entitiesOfType(type: EntityType<E>): Set<E> =
    byType[type]?.mapTo(LinkedHashSet()) { type.factory(it) } ?: emptySet()

  companion object {
    val EMPTY = Db(persistentHashMapOf(), persistentMapOf(), persistentMapOf(), 1)
  }
}

/**
 * The one database of the process. Its value lives both in a Compose snapshot state (so composables
 * reading attributes recompose after a change) and in a StateFlow (for coroutine observers).
 */
object DbState {
  private val state = mutableStateOf(Db.EMPTY, referentialEqualityPolicy())
  private val mutableFlow = MutableStateFlow(Db.EMPTY)
  val flow: StateFlow<Db> = mutableFlow.asStateFlow()

  /**
   * Read through the snapshot state, so the reader is observed by Compose. Outside a snapshot (a
   * coroutine, an event handler) the last committed value, which the state may not hold yet.
   */
  val value: Db get() = if (Snapshot.isInSnapshot) state.value else latest

  /** The last committed value, read without Compose observation (for coroutines and the writer). */
  val latest: Db get() = mutableFlow.value

  private val commitListeners = java.util.concurrent.CopyOnWriteArrayList<(Db) -> Unit>()

  /**
   * Calls [listener] with each committed value before the next change may start (as the host's
   * reactive queries do), so work bound to a deleted entity is cancelled at once. Returns the remover.
   */
  fun onCommit(listener: (Db) -> Unit): () -> Unit {
    commitListeners.add(listener)
    return { commitListeners.remove(listener) }
  }

  private val uiAppliers = java.util.concurrent.atomic.AtomicInteger()

  private fun applyToState(db: Db) {
    state.value = db
    Snapshot.sendApplyNotifications()
  }

  /**
   * While this runs in a UI's effect coroutine, committed values reach the snapshot state here,
   * between frames, and not on the thread that commits them: otherwise a change landing during a
   * frame is seen by the parts composed after it before the frame has processed its notifications,
   * and a part whose entity it deleted is composed again before its parent drops it.
   */
  suspend fun applyBetweenFrames() {
    uiAppliers.incrementAndGet()
    try {
      mutableFlow.collect(::applyToState)
    }
    finally {
      if (uiAppliers.decrementAndGet() == 0) applyToState(latest)
    }
  }

  internal fun publish(db: Db) {
    mutableFlow.value = db
    if (uiAppliers.get() == 0) applyToState(db)
    for (listener in commitListeners) {
      try {
        listener(db)
      }
      catch (e: Exception) {
        System.err.println("commit listener failed: $e")
      }
    }
  }
}

internal val currentTransaction = ThreadLocal<Transaction?>()

/** Database a read sees: a transaction's own value inside `change {}`, an evaluated value inside queries, else the current one. */
fun currentDb(): Db = currentTransaction.get()?.db ?: currentReadDb.get() ?: DbState.value

internal val currentReadDb = ThreadLocal<Db?>()

/** Runs [f] reading from [db] (used to evaluate queries against a given database value). */
fun <T> withDb(db: Db, f: () -> T): T {
  val previous = currentReadDb.get()
  currentReadDb.set(db)
  try {
    return f()
  }
  finally {
    currentReadDb.set(previous)
  }
}
