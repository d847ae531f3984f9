/*
 * Draws the file dialog's header controls into a Compose row supplied by the caller: an Up button
 * and a filters popup with one checkbox menu item. The Up button is enabled only while
 * currentDirectory(dialog) is non-null. Clicking it dispatches CommonTrigger.Up through the action
 * context rather than changing the directory here. The checkbox reads the hidden-files flag from
 * the dialog's settings entity on demand. It writes changes back asynchronously through the plugin
 * scope.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.withTooltip
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.FileDialogSettingsEntity
import fleet.frontend.filetree.chooser.currentDirectory
import fleet.frontend.icons.IconKeys
import fleet.frontend.localPluginScope
import fleet.kernel.plugins.PluginScope
import noria.model.CommonTrigger
import noria.model.PopupDirection
import noria.model.performAction
import noria.ui.components.PopupPosition
import noria.ui.components.popupButton
import noria.ui.withModifier

// Header row of the file dialog: "Go up" button and the filters popup.
internal class FileDialogTopRow(
  private val dialog: FileDialogEntity,
  private val headerButtonStyle: ButtonStyle
) {
  @Composable
  operator fun invoke(row: RowScope) {
    with(row) {
      // This 16 dp leading gap comes before the first button, and the 8 dp spacer below separates
      // the two buttons.
      Spacer(Modifier.width(Dp(16.0f)))
      // This is read during composition because CompositionLocal.current only works in composable
      // code, and the checkbox callback that uses it runs later, from a click.
      val pluginScope: PluginScope = localPluginScope.current
      withTooltip("Go up", CommonTrigger.Up) {
        Button(
          icon = IconKeys.arrowUp,
          style = headerButtonStyle,
          enabled = (currentDirectory(dialog) != null),
          onClick = {
            actionContext.performAction(CommonTrigger.Up)
          }
        )
      }
      Spacer(Modifier.width(Dp(8.0f)))
      withTooltip("Filters") {
        popupButton(
          icon = IconKeys.filter,
          position = PopupPosition(direction = PopupDirection.RightToLeft),
          style = headerButtonStyle
        ) {
          // This offsets the menu 4 dp down from the popup's top edge.
          withModifier(Modifier.padding(top = Dp(4.0f))) {
            Menu(
              listOf(
                MenuItem.CheckboxAction(
                  "Show Hidden Files",
                  { dialog.settings.showHiddenFiles },
                  { state: Boolean ->
                    pluginScope.changeAsync {
                      set(dialog.settings, FileDialogSettingsEntity.Companion.showHiddenFilesAttr, state)
                    }
                  }
                )
              )
            )
          }
        }
      }
    }
  }
}
