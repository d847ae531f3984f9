// Stand-in for the host IDE's settings editors: a drop-down list choosing a setting's value by label.
package fleet.plugins.misc.frontend.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import fleet.common.settings.SettingsKey
import fleet.common.settings.querySettings
import fleet.common.settings.updateSettings
import fleet.frontend.settings.SettingsDocument

/** A drop-down showing the label of the current value of [key]; choosing a label sets its value. */
@Composable
fun <T> dropDownListWithCustomMapping(key: SettingsKey<T>, lazyDocument: () -> SettingsDocument, textMatcher: String, mapping: Map<T, String>) {
  var expanded by remember { mutableStateOf(false) }
  val current = querySettings(key, null)
  val textStyle = TextStyle(fontSize = 13.sp)
  Box {
    Box(
      Modifier.widthIn(min = 140.dp)
        .border(1.dp, Color(0xFF8A8A8A))
        .clickable { expanded = !expanded }
        .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
      BasicText((mapping[current] ?: current.toString()) + "  \u25BE", style = textStyle)
    }
    if (expanded) {
      Popup(offset = IntOffset(0, 24), onDismissRequest = { expanded = false }) {
        Column(Modifier.widthIn(min = 140.dp).background(Color.White).border(1.dp, Color(0xFF8A8A8A))) {
          mapping.forEach { (value, label) ->
            Box(
              Modifier.clickable {
                updateSettings(key, value)
                expanded = false
              }
                .background(if (value == current) Color(0xFFDCE8FA) else Color.White)
                .padding(horizontal = 8.dp, vertical = 3.dp)
            ) {
              BasicText(label, style = textStyle)
            }
          }
        }
      }
    }
  }
}
