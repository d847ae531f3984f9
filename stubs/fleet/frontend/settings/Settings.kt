// Stand-in for the host IDE's settings UI: the settings DSL, registered settings and reading their values.
package fleet.frontend.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.querySettings
import fleet.kernel.plugins.ContributionScope

/** A section of the settings. */
data class SettingsGroup(val title: String)

object SettingsGroups {
  val files = SettingsGroup("Files")
}

/** The settings file a setting's editor writes to. */
data class SettingsDocument(val location: SettingsLocation)

/** The value of [key] for this frontend; composables reading it recompose when it changes. */
fun <T> queryFrontendSettings(key: SettingsKey<T>): T = querySettings(key, null)

/** How a setting shows in the settings: its name, group, order and editor. */
class SettingUi<T>(val key: SettingsKey<T>) {
  var presentableName: String = key.key
  var group: SettingsGroup? = null
  var priority: Int = 0
  internal var options: (() -> Map<Any, String>)? = null
  internal var render: (@Composable (lazyDocument: () -> SettingsDocument, textMatcher: String, modifier: Modifier) -> Unit)? = null

  /** The labels of the values a choice setting offers. */
  fun optionsNames(options: () -> Map<Any, String>) {
    this.options = options
  }

  /** The editor of the value; it gets the document to write to, the settings search text and a modifier. */
  fun renderer(render: @Composable (lazyDocument: () -> SettingsDocument, textMatcher: String, modifier: Modifier) -> Unit) {
    this.render = render
  }

  val optionNames: Map<Any, String> get() = options?.invoke().orEmpty()
}

class SettingBuilder<T>(val key: SettingsKey<T>) {
  internal var ui: SettingUi<T>? = null

  fun ui(block: SettingUi<T>.() -> Unit) {
    ui = SettingUi(key).apply(block)
  }
}

class SettingsBuilder {
  internal val settings = mutableListOf<SettingUi<*>>()

  fun <T> setting(key: SettingsKey<T>, block: SettingBuilder<T>.() -> Unit) {
    SettingBuilder(key).apply(block).ui?.let { settings.add(it) }
  }
}

/** The settings the plug-ins registered with a UI. */
object HostSettings {
  val settings = mutableStateListOf<SettingUi<*>>()
}

fun ContributionScope.settings(block: SettingsBuilder.() -> Unit) {
  HostSettings.settings.addAll(SettingsBuilder().apply(block).settings)
}

/** The host's settings page: each registered setting with its editor, by group and priority. */
@Composable
fun HostSettingsPanel(modifier: Modifier = Modifier) {
  val document = { SettingsDocument(SettingsLocation.LOCAL) }
  Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    HostSettings.settings.groupBy { it.group?.title ?: "Other" }.forEach { (title, settings) ->
      BasicText(title, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
      settings.sortedBy { it.priority }.forEach { setting ->
        Row(verticalAlignment = Alignment.CenterVertically) {
          BasicText(setting.presentableName, Modifier.width(180.dp), style = TextStyle(fontSize = 13.sp))
          setting.render?.invoke(document, "", Modifier)
            ?: BasicText(querySettings(setting.key, null).toString(), style = TextStyle(fontSize = 13.sp))
        }
      }
    }
  }
}
