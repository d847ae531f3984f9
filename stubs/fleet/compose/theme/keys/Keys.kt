// Stand-in for the host IDE's theme keys: each key carries one plain light-theme value.
package fleet.compose.theme.keys

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.text.TextSpec

object ThemeKeys {
  private fun color(name: String, argb: Long) = ThemeKey(name, Color(argb))

  val border = color("border", 0xFFD3D5DB)
  val dragAndDropBackground = color("dragAndDropBackground", 0xFFE3EDFD)
  val islandBackground = color("islandBackground", 0xFFF7F8FA)
  val listItemBackgroundFocused = color("listItemBackgroundFocused", 0xFFD4E2FF)
  val listItemBackgroundSelected = color("listItemBackgroundSelected", 0xFFDFE1E5)
  val listItemBorderFocused = color("listItemBorderFocused", 0xFF3574F0)
  val listItemBorderHovered = color("listItemBorderHovered", 0xFFB4B8BF)
  val listItemOutlinedDragAndDrop = color("listItemOutlinedDragAndDrop", 0xFF3574F0)
  val listItemTextDefault = color("listItemTextDefault", 0xFF1E1F22)
  val listItemTextSecondary = color("listItemTextSecondary", 0xFF818594)
  val listItemTextSelected = color("listItemTextSelected", 0xFF000000)
  val popupGoToBackground = color("popupGoToBackground", 0xFFFFFFFF)
  val textDangerous = color("textDangerous", 0xFFDB3B4B)
  val textPrimary = color("textPrimary", 0xFF1E1F22)
  val textTertiary = color("textTertiary", 0xFFA8ADBD)
  val treeCompactFolderSeparator = color("treeCompactFolderSeparator", 0xFF818594)
  val treeCompactFolderSelectorFocused = color("treeCompactFolderSelectorFocused", 0xFF3574F0)
  val treeCompactFolderSelectorDefault = color("treeCompactFolderSelectorDefault", 0xFFA8ADBD)
}

object TextStyleKeys {
  val default = ThemeKey("default", TextSpec(13.sp))
  val defaultItalic = ThemeKey("defaultItalic", TextSpec(13.sp, fontStyle = FontStyle.Italic))
  val defaultSemiBold = ThemeKey("defaultSemiBold", TextSpec(13.sp, fontWeight = FontWeight.SemiBold))
}
