// Stand-in for the host IDE's settings: keys with defaults, values changeable at run time.
package fleet.common.settings

import androidx.compose.runtime.mutableStateMapOf
import fleet.api.FileAddress
import fleet.util.EnumSet
import kotlinx.serialization.KSerializer

/** Where a setting may be stored. */
enum class SettingsLocation { PROJECT, LOCAL }

class SettingsKey<T>(
  val key: String,
  val defaultValue: T,
  val serializer: KSerializer<T>,
  /** Whether a stored collection value is merged with the default (not used by this host). */
  val mergeDefaults: Boolean,
  val possibleScopes: EnumSet<SettingsLocation>,
) {
  override fun toString(): String = key
}

/** Values set at run time, by key name. Kept in snapshot state, so composables that read a setting recompose when it changes. */
private val values = mutableStateMapOf<String, Any?>()

/**
 * The value of [key] for [fileAddress] (null: the workspace-wide value). This host keeps one value
 * per key for the whole workspace.
 */
@Suppress("UNCHECKED_CAST")
fun <T> querySettings(key: SettingsKey<T>, fileAddress: FileAddress?): T =
  if (values.containsKey(key.key)) values[key.key] as T else key.defaultValue

fun <T> updateSettings(key: SettingsKey<T>, value: T) {
  values[key.key] = value
}
