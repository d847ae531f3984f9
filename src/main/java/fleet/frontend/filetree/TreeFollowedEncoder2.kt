package fleet.frontend.filetree

import fleet.util.serialization.defaultJson

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Encodes a followed tree value to json with the given serializer.
 */
fun <T : Any> treeFollowedEncoder2(kserializer: KSerializer<T>): (T) -> JsonElement = {
  defaultJson.encodeToJsonElement(kserializer, it)
}
