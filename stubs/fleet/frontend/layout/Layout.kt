// Stand-in for the host IDE's window layout: windows, tabs, show options, dialogs and alert dialogs.
package fleet.frontend.layout

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.api.FileAddress
import fleet.frontend.DialogKey
import fleet.frontend.editor.HostEditor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.serializer
import noria.ui.components.AlertDialogAction

/** A window of the host. */
data class WindowEntity(override val eid: EID) : Entity {
  companion object : EntityType<WindowEntity>(WindowEntity::class, ::WindowEntity) {
    val titleAttr = requiredValue("title", String.serializer())
  }

  val title: String by titleAttr
}

/**
 * An open dialog of the kind [key] showing [userEntity]. The host draws it as a modal with the
 * renderer registered for its key; deleting it closes the dialog. It goes away with its user entity.
 */
data class DialogEntity<T : Entity>(override val eid: EID) : Entity {
  companion object : EntityType<DialogEntity<*>>(DialogEntity::class, { eid -> DialogEntity<Entity>(eid) }) {
    val userEntityAttr = requiredRef<Entity>("userEntity", RefFlags.CASCADE_DELETE_BY)
    val keyAttr = requiredValue("key", String.serializer())
  }

  @Suppress("UNCHECKED_CAST")
  val userEntity: T get() = getRequired(userEntityAttr) as T

  val keyId: String by keyAttr
}

/** Opens a dialog of kind [key] over [userEntity]. */
fun <T : Entity> ChangeScope.showDialog(key: DialogKey<T>, userEntity: T): DialogEntity<T> {
  val dialog = new(DialogEntity) {
    it[DialogEntity.userEntityAttr] = userEntity
    it[DialogEntity.keyAttr] = key.id
  }
  @Suppress("UNCHECKED_CAST")
  return dialog as DialogEntity<T>
}

/** The host's own entity types, for the host to register with the database. */
object FrontendEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(WindowEntity, DialogEntity)
}

/** Identifies a layout shared by all tabs of one kind. */
data class SharedLayoutId(val id: String)

enum class ToolPosition { LeftPanel }

/** How a file or view is shown. */
data class ShowOpts(
  /** Open in a preview tab, replaced by the next preview. */
  val entryPreview: Boolean = false,
  val requestFocus: Boolean = true,
  val reuseExisting: Boolean = true,
  val tabGroup: TabGroup? = null,
  val window: WindowEntity? = null,
)

/** A tab: a view of the plug-in ([view]) or the editor pane showing [file]. */
class Tab(
  val view: Entity?,
  internal val file: FileAddress?,
  val isFocused: Boolean,
  internal val visible: Boolean,
)

val Tab.isVisible: Boolean get() = visible

/** The file the tab shows, if it is an editor tab. */
val Tab.fileAddress: FileAddress? get() = file

class TabGroup(val active: Tab?)

class WindowLayout(val window: WindowEntity, val lastFocusedTabGroup: TabGroup?)

/** Which part of the window has the keyboard focus; the host window updates it. */
object HostFocus {
  /** The view entity whose tab is focused, if a view is. */
  val focusedView = mutableStateOf<Entity?>(null)
  val editorFocused = mutableStateOf(false)

  /** The user moved focus into the view over [entity] (its tab becomes the focused one). */
  fun focusView(entity: Entity) {
    focusedView.value = entity
    editorFocused.value = false
  }
}

fun lastFocusedWindowOrNull(): WindowEntity? = WindowEntity.all().maxByOrNull { it.eid }

fun lastFocusedWindow(): WindowEntity =
  lastFocusedWindowOrNull() ?: error("The host has no window open")

/** The layout of the last focused window: its editor pane is the one tab group. */
fun lastFocusedWindowLayoutOrNull(): WindowLayout? {
  val window = lastFocusedWindowOrNull() ?: return null
  val file = HostEditor.file.value
  val editorTab = file?.let { Tab(view = null, file = it, isFocused = HostFocus.editorFocused.value, visible = true) }
  return WindowLayout(window, TabGroup(editorTab))
}

/**
 * Shares the layout of tabs of [entityType] between the users of a session. The stand-in host has
 * one user, so there is nobody to share with.
 */
suspend fun publishSharedLayoutWithTheSameUID(entityType: EntityType<*>) {
}

/** An alert waiting for the user's answer; the host window shows it as a modal. */
class AlertRequest(
  val title: String,
  val message: String,
  val window: WindowEntity,
  val actions: List<AlertDialogAction>,
) {
  internal val result = CompletableDeferred<AlertDialogAction>()

  /** Closes the alert with [action] as the pressed button. */
  fun answer(action: AlertDialogAction) {
    HostAlerts.pending.remove(this)
    result.complete(action)
  }
}

object HostAlerts {
  val pending = mutableStateListOf<AlertRequest>()
}

/** Shows a modal alert with [actions] as its buttons and returns the one pressed. */
suspend fun showAlertDialog(title: String, message: String, window: WindowEntity, vararg actions: AlertDialogAction): AlertDialogAction {
  val request = AlertRequest(title, message, window, actions.toList())
  println("[alert] $title: $message")
  HostAlerts.pending.add(request)
  try {
    return request.result.await()
  }
  finally {
    HostAlerts.pending.remove(request)
  }
}
