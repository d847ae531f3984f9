// Stand-in for the host IDE's entity database: the write transaction (new / set / delete with ref flags).
package com.jetbrains.rhizomedb

import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentSetOf

/** Receiver of `change {}`: every write to the database goes through it. */
abstract class ChangeScope {
  abstract fun <E : Entity> new(type: EntityType<E>, init: ChangeScope.(E) -> Unit = {}): E

  abstract fun delete(entity: Entity)

  @JvmName("deleteEntity")
  fun Entity.delete() = delete(this)

  abstract operator fun <T> set(entity: Entity, attr: Attributes<*>.Required<T>, value: T)

  abstract operator fun <T> set(entity: Entity, attr: Attributes<*>.Optional<T>, value: T?)

  @JvmName("setRequiredOf")
  operator fun <T> Entity.set(attr: Attributes<*>.Required<T>, value: T) = set(this, attr, value)

  @JvmName("setOptionalOf")
  operator fun <T> Entity.set(attr: Attributes<*>.Optional<T>, value: T?) = set(this, attr, value)
}

/** One `change {}`: builds the next database value from [db]; committed by the kernel. */
class Transaction(var db: Db) : ChangeScope() {
  private val touched = mutableSetOf<EID>()

  override fun <E : Entity> new(type: EntityType<E>, init: ChangeScope.(E) -> Unit): E {
    val eid = db.nextEid
    db = Db(
      db.records.putting(eid, EntityRecord(type, persistentHashMapOf())),
      db.byType.putting(type, (db.byType[type] ?: persistentSetOf()).adding(eid)),
      db.index,
      eid + 1,
    )
    touched.add(eid)
    val entity = type.factory(eid)
    init(entity)
    return entity
  }

  override fun <T> set(entity: Entity, attr: Attributes<*>.Required<T>, value: T) = write(entity, attr, value)

  override fun <T> set(entity: Entity, attr: Attributes<*>.Optional<T>, value: T?) = write(entity, attr, value)

  private fun write(entity: Entity, attr: AnyAttribute, value: Any?) {
    val eid = entity.eid
    val record = db.records[eid] ?: error("cannot set $attr on $entity: the entity does not exist")
    if (attr.isRef && value != null) {
      require(db.exists((value as Entity).eid)) { "cannot set $attr of $entity to $value: the referenced entity does not exist" }
    }
    val newKey = value?.let { db.key(attr, it) }
    val oldKey = record.values[attr]
    if (oldKey == newKey) return
    if (newKey != null && attr.isUnique) {
      val holders = db.lookup(attr, value).filter { it != eid }
      check(holders.isEmpty()) { "unique attribute $attr: value $value is already held by ${holders.map { db.entity(it) }}" }
    }
    var index = db.index
    if (attr.isIndexed) {
      var byValue = index[attr] ?: persistentHashMapOf()
      if (oldKey != null) {
        val rest = (byValue[oldKey] ?: persistentSetOf()).removing(eid)
        byValue = if (rest.isEmpty()) byValue.removing(oldKey) else byValue.putting(oldKey, rest)
      }
      if (newKey != null) {
        byValue = byValue.putting(newKey, (byValue[newKey] ?: persistentSetOf()).adding(eid))
      }
      index = index.putting(attr, byValue)
    }
    val values = if (newKey == null) record.values.removing(attr) else record.values.putting(attr, newKey)
    db = Db(db.records.putting(eid, EntityRecord(record.type, values)), db.byType, index, db.nextEid)
    touched.add(eid)
  }

  /**
   * Deletes [entity] and, following the ref flags, what goes with it: targets of its
   * CASCADE_DELETE refs, and entities whose CASCADE_DELETE_BY or required ref points at it. Other
   * refs to it are cleared.
   */
  override fun delete(entity: Entity) {
    val eid = entity.eid
    val record = db.records[eid] ?: return
    // Clear own attributes first so the entity leaves every index before anything cascades.
    val cascadeTargets = mutableListOf<EID>()
    for ((attr, key) in record.values) {
      if (attr.isRef && RefFlags.CASCADE_DELETE in attr.refFlags) cascadeTargets.add(key as EID)
      write(entity, attr, null)
    }
    db = Db(
      db.records.removing(eid),
      db.byType.putting(record.type, (db.byType[record.type] ?: persistentSetOf()).removing(eid)),
      db.index,
      db.nextEid,
    )
    touched.remove(eid)
    // Entities referring to the deleted one.
    for (attr in db.index.keys.filter { it.isRef }) {
      val referrers = db.index[attr]?.get(eid) ?: continue
      for (referrer in referrers) {
        val referrerEntity = db.entity(referrer) ?: continue
        if (RefFlags.CASCADE_DELETE_BY in attr.refFlags || attr.isRequired) delete(referrerEntity)
        else write(referrerEntity, attr, null)
      }
    }
    for (target in cascadeTargets) {
      db.entity(target)?.let { delete(it) }
    }
  }

  /** Every entity created or changed here must still hold all its required attributes. */
  internal fun checkRequired() {
    for (eid in touched) {
      val record = db.records[eid] ?: continue
      val missing = record.type.allAttributes.filter { it.isRequired && !record.values.containsKey(it) }
      check(missing.isEmpty()) { "${record.type} $eid lacks required attributes ${missing.map { it.name }}" }
    }
  }
}
