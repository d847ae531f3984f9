// Stand-in for the host IDE's action model (noria.model): data keys and the action context they fill.
package noria.model

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import noria.ui.core.Initiator
import noria.windowManagement.api.FileManager
import noria.windowManagement.api.WindowManager

/** A key of the data an action context carries; keys compare by identity. */
open class DataKey<T>(val name: String) {
  override fun toString(): String = "DataKey($name)"
}

class UniqueDataKey<T>(name: String) : DataKey<T>(name)

/**
 * The data and the context actions an action is presented and performed with. [actions] are in
 * lookup order (most specific first); actions registered by plug-ins come after them.
 */
class ActionContext(
  private val data: PersistentMap<DataKey<*>, Any?> = persistentMapOf(),
  val actions: List<Action> = emptyList(),
) {
  fun <T> put(key: DataKey<T>, value: T?): ActionContext = ActionContext(data.put(key, value), actions)

  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? = data[key] as T?

  fun contains(key: DataKey<*>): Boolean = data.containsKey(key)

  fun withActions(actions: List<Action>): ActionContext = ActionContext(data, actions)

  override fun toString(): String = "ActionContext(${data.keys.joinToString { it.name }}; ${actions.map { it.identifier.id }})"

  companion object {
    /** The host services every context starts with; the host may add its own (e.g. the window). */
    var defaults: PersistentMap<DataKey<*>, Any?> = persistentMapOf(
      CommonDataKeys.fileManagerActionDataKey to FileManager,
      CommonDataKeys.windowManagerActionDataKey to WindowManager,
      CommonDataKeys.windowManager to WindowManager,
    )

    fun withDefaults(): ActionContext = ActionContext(defaults)
  }
}

object CommonDataKeys {
  val initiator: DataKey<Initiator> = DataKey("initiator")
  val fileManagerActionDataKey: DataKey<FileManager> = DataKey("file.manager")
  val windowManager: DataKey<WindowManager> = DataKey("window.manager")
  val windowManagerActionDataKey: DataKey<WindowManager> = DataKey("window.manager.action")
}
