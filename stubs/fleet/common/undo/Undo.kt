// Stand-in for the host IDE's undo services: undo commands, the user's undo log, the settings key.
package fleet.common.undo

import fleet.api.IOError
import fleet.common.document.UndoHistories
import fleet.common.document.getGlobalUndoModel
import fleet.common.fs.FsUndoableModelContext
import fleet.common.fs.command
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.util.EnumSet
import kotlinx.serialization.builtins.serializer

/** Where an undo request comes from. */
open class UndoOrigin(val name: String)

object FileViewOrigin : UndoOrigin("file view")

/** Whether file operations go through [executeUndoCommand] (off: through `command {}` groups). */
val newUndoEnabled = SettingsKey(
  key = "undo.newUndoEnabled",
  defaultValue = false,
  serializer = Boolean.serializer(),
  mergeDefaults = false,
  possibleScopes = EnumSet.of(SettingsLocation.LOCAL),
)

/** A file operation that records how to undo itself. */
interface UndoCommand {
  val title: String
  suspend fun FsUndoableModelContext.perform(): IOError?
}

/** Performs [command] as one undoable group of the user who ran the last command. */
suspend fun executeUndoCommand(command: UndoCommand, origin: UndoOrigin): IOError? =
  command(null, UndoHistories.lastUser, command.title) { with(command) { perform() } }

/** Undo / redo of the last group of a user. */
class UserUndoLog(private val user: Any?) {
  suspend fun revertNext(origin: UndoOrigin): IOError? {
    val index = UndoHistories.of(user).undo.firstOrNull()?.index ?: return null
    return getGlobalUndoModel(user).complete(listOf(index), isRedo = false)
  }

  suspend fun executeNext(origin: UndoOrigin): IOError? {
    val index = UndoHistories.of(user).redo.firstOrNull()?.index ?: return null
    return getGlobalUndoModel(user).complete(listOf(index), isRedo = true)
  }
}

/** The undo log of the user who ran the last command; null before any. */
fun getUserUndoLog(): UserUndoLog? = UndoHistories.lastUser?.let { UserUndoLog(it) }

/** A backend service and its API. */
class RemoteService<A>(val api: A)

/** This host runs no backend services, so every lookup answers null. */
fun <A : Any> service(key: A): RemoteService<A>? = null
