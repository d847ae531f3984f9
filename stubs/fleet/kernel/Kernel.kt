// Stand-in for the host IDE's kernel: serialised transactions, sagas, entity-bound coroutines and db flows.
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.DbState
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Transaction
import com.jetbrains.rhizomedb.currentTransaction
import com.jetbrains.rhizomedb.withDb
import fleet.common.topology.FsProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val changeMutex = Mutex()

/**
 * Applies [block] to the current database value and publishes the result; one change at a time.
 * Throwing from the block discards all its writes.
 */
suspend fun <T> change(block: ChangeScope.() -> T): T = changeMutex.withLock {
  val tx = Transaction(DbState.latest)
  check(currentTransaction.get() == null) { "nested change" }
  currentTransaction.set(tx)
  val result = try {
    val result = tx.block()
    tx.checkRequired()
    result
  }
  finally {
    currentTransaction.set(null)
  }
  DbState.publish(tx.db)
  result
}

/** Thrown into a coroutine bound to entities when one of them is deleted. */
class EntitiesDeletedException(val entities: List<Entity>) : CancellationException("entities deleted: $entities")

/** Runs [block] while all [entities] exist; it is cancelled as soon as one of them is deleted. */
suspend fun <T> withEntities(vararg entities: Entity, block: suspend CoroutineScope.() -> T): T = coroutineScope {
  val bound = this
  fun check(db: Db) {
    val gone = entities.filter { !db.exists(it.eid) }
    if (gone.isNotEmpty()) bound.cancel(EntitiesDeletedException(gone))
  }
  // Cancelled within the change that deletes one of them.
  val remove = DbState.onCommit(::check)
  try {
    check(DbState.latest)
    block()
  }
  finally {
    remove()
  }
}

/** Launches [block] in this scope, bound to [entities] (cancelled when one is deleted). */
fun CoroutineScope.saga(vararg entities: Entity, block: suspend CoroutineScope.() -> Unit): Job =
  launch { withEntities(*entities) { block() } }

fun saga(scope: CoroutineScope, entities: Array<Entity>, name: String, block: suspend CoroutineScope.() -> Unit): Job =
  scope.launch(CoroutineName(name)) { withEntities(*entities) { block() } }

/** The values of [query] (which reads the database), one per database change that alters it. */
fun <T> queryAsFlow(query: () -> T): Flow<T> =
  DbState.flow.map { db -> withDb(db) { query() } }.distinctUntilChanged()

fun FsProvider.isShared(): Boolean = shared
