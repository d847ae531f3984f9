// Stand-in for the host IDE's kernel: reactive queries over the database and one coroutine per match.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DbState
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.withDb
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/** A query: the set of its current matches, computed from the database a read sees. */
fun interface Query<T> {
  fun evaluate(): Set<T>
}

/** Its matches after each database change (only when they differ). */
fun <T> Query<T>.asFlow(): Flow<Set<T>> =
  DbState.flow.map { db -> withDb(db) { evaluate() } }.distinctUntilChanged()

fun <E : Entity> EntityType<E>.each(): Query<E> = Query { all() }

fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query { evaluate().filterTo(LinkedHashSet(), predicate) }

fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { evaluate().mapTo(LinkedHashSet(), f) }

fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { evaluate().mapNotNullTo(LinkedHashSet(), f) }

/** A query with one match: the value of [f]. */
fun <T> query(f: () -> T): Query<T> = Query { setOf(f()) }

/** Calls [collector] with each new match. Never returns. */
suspend fun <T> Query<T>.collect(collector: suspend (T) -> Unit) {
  var previous = emptySet<T>()
  asFlow().collect { matches ->
    for (match in matches) if (match !in previous) collector(match)
    previous = matches
  }
}

private val logger = KLoggers.logger(Query::class)

/**
 * Runs [handler] in its own coroutine for each match while it stays a match: a value that leaves
 * the set has its coroutine cancelled. Never returns.
 */
suspend fun <T> Query<T>.launchOnEach(handler: suspend (T) -> Unit) {
  supervisorScope {
    val jobs = HashMap<T, Job>()
    val errors = CoroutineExceptionHandler { _, e -> logger.error(e) { "launchOnEach handler failed" } }
    // Runs within each change (see DbState.onCommit), so a value leaves with the change that removes it.
    fun update() = synchronized(jobs) {
      val matches = withDb(DbState.latest) { evaluate() }
      for (gone in jobs.keys - matches) jobs.remove(gone)?.cancel()
      for (value in matches) if (value !in jobs) jobs[value] = launch(errors) { handler(value) }
    }
    val remove = DbState.onCommit { update() }
    try {
      update()
      awaitCancellation()
    }
    finally {
      remove()
    }
  }
}
