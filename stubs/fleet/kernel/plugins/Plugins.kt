// Stand-in for the host IDE's kernel: plug-ins, their coroutine scopes and what they contribute.
package fleet.kernel.plugins

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.kernel.change
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/** A plug-in: [load] registers what it contributes. */
interface Plugin {
  fun ContributionScope.load()
}

private val logger = KLoggers.logger(Plugin::class)

/** The coroutine scope a plug-in's work runs in; a failing child is logged and does not stop the others. */
class PluginScope(val plugin: Plugin, parent: CoroutineScope) : CoroutineScope {
  override val coroutineContext: CoroutineContext =
    parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]) + CoroutineName(plugin::class.simpleName ?: "plugin") +
    CoroutineExceptionHandler { _, e -> logger.error(e) { "${plugin::class.simpleName}: coroutine failed" } }

  fun changeAsync(block: ChangeScope.() -> Unit): Job = launch { change(block) }
}

/** Receiver of a plug-in's [Plugin.load]; the contribution DSLs of the host append to [contributions]. */
class ContributionScope(val plugin: Plugin, val contributorScope: PluginScope) {
  fun contribute(contribution: Any) {
    Plugins.contributions.add(contribution)
  }
}

object Plugins {
  private val scopes = ConcurrentHashMap<Plugin, PluginScope>()

  /** Everything the loaded plug-ins contributed (views, actions, settings, renderers ...), in order. */
  val contributions: SnapshotStateList<Any> = mutableStateListOf()

  /** Entity types the loaded plug-ins registered. */
  val entityTypes: MutableList<EntityType<*>> = java.util.Collections.synchronizedList(mutableListOf())

  inline fun <reified T> contributionsOf(): List<T> = contributions.filterIsInstance<T>()

  /** Loads [plugin]: makes its scope (child of [parent]) and runs its contributions; once per plug-in. */
  fun load(plugin: Plugin, parent: CoroutineScope = CoroutineScope(Dispatchers.Default)): PluginScope = synchronized(this) {
    scopes[plugin]?.let { return it }
    val scope = PluginScope(plugin, parent)
    scopes[plugin] = scope
    with(plugin) { ContributionScope(plugin, scope).load() }
    scope
  }

  fun scopeOf(plugin: Plugin): PluginScope =
    scopes[plugin] ?: error("plug-in ${plugin::class.simpleName} is not loaded")
}

fun loadPlugin(plugin: Plugin, parent: CoroutineScope = CoroutineScope(Dispatchers.Default)): PluginScope = Plugins.load(plugin, parent)

fun findPluginScope(plugin: Plugin): PluginScope = Plugins.scopeOf(plugin)

@JvmName("findPluginScopeOf")
fun Plugin.findPluginScope(): PluginScope = Plugins.scopeOf(this)

fun ContributionScope.entityTypes(vararg providers: EntityTypeProvider) {
  for (provider in providers) Plugins.entityTypes.addAll(provider.getEntityTypes())
}

/** A long-running coroutine of the plug-in, started when it loads. */
fun ContributionScope.worker(name: String = "worker", body: suspend CoroutineScope.() -> Unit): Job =
  contributorScope.launch(CoroutineName(name)) { body() }
