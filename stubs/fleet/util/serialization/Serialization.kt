// Stand-in for the host IDE's utilities: the shared Json format and a serialisable regular expression.
package fleet.util.serialization

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

val defaultJson: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}

@Serializable
data class SerializableRegex(val pattern: String, val option: RegexOption) {
  @Transient
  val regex: Regex = Regex(pattern, option)
}
