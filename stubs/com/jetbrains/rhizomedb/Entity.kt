// Stand-in for the host IDE's entity database: entities, entity types, mixins and attributes.
package com.jetbrains.rhizomedb

import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

/** An entity is only its id; its attributes live in the database. */
interface Entity {
  val eid: EID
}

enum class RefFlags { UNIQUE, CASCADE_DELETE, CASCADE_DELETE_BY }

enum class Indexing { NOT_INDEXED, INDEXED, UNIQUE }

/**
 * Holder of attributes, base of [EntityType] and [Mixin]. Attributes are inner classes, so an
 * attribute knows the entity type [E] that owns it (`Required<T>` inside a companion means
 * `Attributes<ThatEntity>.Required<T>`).
 */
abstract class Attributes<E : Entity>(val entityClass: KClass<*>) {
  internal val ownAttributes = mutableListOf<Attribute<*>>()

  abstract inner class Attribute<T>(
    val name: String,
    val serializer: KSerializer<T>?,
    val indexing: Indexing,
    val refFlags: Set<RefFlags>,
    val isRef: Boolean,
    val isRequired: Boolean,
  ) {
    val owner: Attributes<E> get() = this@Attributes
    val isTransient: Boolean get() = serializer == null && !isRef
    internal val isIndexed: Boolean get() = isRef || indexing != Indexing.NOT_INDEXED
    internal val isUnique: Boolean get() = indexing == Indexing.UNIQUE || RefFlags.UNIQUE in refFlags

    init {
      @Suppress("LeakingThis")
      ownAttributes.add(this)
    }

    override fun toString(): String = "${entityClass.simpleName}.$name"
  }

  inner class Required<T>(name: String, serializer: KSerializer<T>?, indexing: Indexing, refFlags: Set<RefFlags>, isRef: Boolean) :
    Attribute<T>(name, serializer, indexing, refFlags, isRef, true) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T = thisRef.getRequired(this)
  }

  inner class Optional<T>(name: String, serializer: KSerializer<T>?, indexing: Indexing, refFlags: Set<RefFlags>, isRef: Boolean) :
    Attribute<T>(name, serializer, indexing, refFlags, isRef, false) {
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? = thisRef.getOptional(this)
  }

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    Required(name, null, Indexing.INDEXED, flags.toSet(), isRef = true)

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> =
    Optional(name, null, Indexing.INDEXED, flags.toSet(), isRef = true)

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, serializer, indexing, emptySet(), isRef = false)

  fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, serializer, indexing, emptySet(), isRef = false)

  /** Transient attributes hold any in-memory value and are never serialised. */
  fun <T> requiredTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Required<T> =
    Required(name, null, indexing, emptySet(), isRef = false)

  fun <T> optionalTransient(name: String, indexing: Indexing = Indexing.NOT_INDEXED): Optional<T> =
    Optional(name, null, indexing, emptySet(), isRef = false)
}

/** A set of attributes shared by several entity types (e.g. the companion of an entity interface). */
open class Mixin<E : Entity>(entityClass: KClass<*>) : Attributes<E>(entityClass)

/**
 * An entity type: its class, its constructor from an eid, and the mixins whose attributes its
 * entities also carry.
 */
open class EntityType<E : Entity>(
  entityClass: KClass<E>,
  val factory: (EID) -> E,
  vararg val mixins: Mixin<*>,
) : Attributes<E>(entityClass) {
  /** Own attributes plus those of the mixins. */
  val allAttributes: List<Attributes<*>.Attribute<*>> get() = ownAttributes + mixins.flatMap { it.ownAttributes }

  /** Every entity of this type in the current database value. */
  fun all(): Set<E> = currentDb().entitiesOfType(this)

  override fun toString(): String = "EntityType(${entityClass.simpleName})"
}
