// Stand-in for the host IDE's frontend core: plug-in scope local, host mode, dialog renderers, VCS status (empty host).
package fleet.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.topology.Filesystem
import fleet.compose.theme.IconKey
import fleet.compose.theme.ThemeKey
import fleet.frontend.layout.DialogEntity
import fleet.frontend.navigation.RenderOptions
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.util.EnumSet
import kotlinx.serialization.Serializable
import noria.NoriaContext

/** The scope of the plug-in whose UI is being composed; the host provides it around each plug-in view. */
val LocalPluginScope: ProvidableCompositionLocal<PluginScope> =
  staticCompositionLocalOf { error("No plug-in scope provided around this view") }

/** The same local under the name some callers use. */
@get:JvmName("getLowerLocalPluginScope")
val localPluginScope: ProvidableCompositionLocal<PluginScope> get() = LocalPluginScope

/** True when the address is on the machine this frontend runs on. */
fun FileAddress.isOnLocalMachine(): Boolean = hostId == Filesystem.local.hostId

/** Host mode switches; the host example sets them from its command line. */
object HostMode {
  val internalMode = mutableStateOf(false)
}

fun isInternalMode(): Boolean = HostMode.internalMode.value

@Serializable
enum class FilesKeyboardNavigation { Highlight, Select }

object FleetFrontendSettingsKeys {
  val filesKeyboardNavigation = SettingsKey(
    key = "files.keyboardNavigation",
    defaultValue = FilesKeyboardNavigation.Highlight,
    serializer = FilesKeyboardNavigation.serializer(),
    mergeDefaults = false,
    possibleScopes = EnumSet.of(SettingsLocation.LOCAL),
  )
}

/** Names a kind of dialog; its renderer is registered with [dialogRenderer]. */
class DialogKey<T : Entity>(val id: String) {
  override fun toString(): String = "DialogKey($id)"
}

/** How a plug-in draws the dialogs of one kind, and the scope its UI runs in. */
class DialogRenderer(
  val pluginScope: PluginScope,
  val render: @Composable NoriaContext.(DialogEntity<Entity>, RenderOptions) -> Unit,
)

/** Renderers of dialog kinds, by key id. The host draws each open [DialogEntity] with the renderer of its key. */
object DialogRenderers {
  val byKey = mutableStateMapOf<String, DialogRenderer>()
}

fun <T : Entity> ContributionScope.dialogRenderer(
  key: DialogKey<T>,
  render: @Composable NoriaContext.(DialogEntity<T>, RenderOptions) -> Unit,
) {
  @Suppress("UNCHECKED_CAST")
  DialogRenderers.byKey[key.id] = DialogRenderer(contributorScope) { dialog, options -> render(dialog as DialogEntity<T>, options) }
}

/** A version-control status of a file. The stand-in host has no VCS, so there is never one. */
class VcsStatus(val name: String)

fun getVcsStatus(fileAddress: FileAddress): VcsStatus? = null

fun statusColor(status: VcsStatus): ThemeKey<Color>? = null

fun statusIcon(status: VcsStatus): IconKey? = null

fun statusTooltip(status: VcsStatus): String = status.name
