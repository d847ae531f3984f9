// Stand-in for the host IDE's following (one user mirroring another's view): published tree state looped back to followers.
package fleet.frontend.ui.following

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import fleet.api.FileAddress
import fleet.util.serialization.defaultJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import noria.NoriaContext
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeModel
import noria.ui.components.tree.treeCursor

/** The keys under which a tree publishes its expanded folders and its cursor. */
interface TreeFollowingKey {
  val expansionsKey: String
  val cursorKey: String
}

@Serializable
data class TreeFollowingExpansions(val expansions: List<JsonElement>)

@Serializable
data class TreeFollowingCursor(val cursor: JsonElement?)

/**
 * The state views publish for their followers, by key. The stand-in host has no other users: what
 * a view publishes comes straight back to the views composed under [LocalFollowing] = true.
 */
object HostFollowing {
  val published = mutableStateMapOf<String, JsonElement>()
}

/** True around a view that follows (mirrors) the published state instead of publishing its own. */
val LocalFollowing = compositionLocalOf { false }

/** Publishes the expanded folders and the cursor of [treeModel] (as file addresses) under [key]. */
@Composable
fun <T> NoriaContext.onTreeFollowed(key: TreeFollowingKey, treeModel: TreeModel<T>, addressOf: (TreeItem<T>) -> FileAddress?) {
  if (LocalFollowing.current) return
  val expansions = treeModel.rows().filter { it.expanded }.mapNotNull { row -> addressOf(row.item) }
  val cursor = treeModel.treeCursor()?.let(addressOf)
  val expansionsJson = defaultJson.encodeToJsonElement(
    TreeFollowingExpansions.serializer(),
    TreeFollowingExpansions(expansions.map { defaultJson.encodeToJsonElement(FileAddress.serializer(), it) }),
  )
  val cursorJson = defaultJson.encodeToJsonElement(
    TreeFollowingCursor.serializer(),
    TreeFollowingCursor(cursor?.let { defaultJson.encodeToJsonElement(FileAddress.serializer(), it) }),
  )
  SideEffect {
    if (HostFollowing.published[key.expansionsKey] != expansionsJson) HostFollowing.published[key.expansionsKey] = expansionsJson
    if (HostFollowing.published[key.cursorKey] != cursorJson) HostFollowing.published[key.cursorKey] = cursorJson
  }
}

/** While following, composes [body] with the state last published under [key]. */
@Composable
fun <T> NoriaContext.onFollowingImpl(key: String, deserializer: (JsonElement) -> T, body: @Composable NoriaContext.(T) -> Unit) {
  if (!LocalFollowing.current) return
  val json = HostFollowing.published[key] ?: return
  body(deserializer(json))
}
