/*
 * Draws a back button and a forward button for a file dialog, separated by an 8 dp spacer, each in
 * its own scope pair. A button is enabled only while the dialog's history has a previous or next
 * entry. Clicking it runs GoBackAction or GoForwardAction, which fire the same Back and Forward
 * triggers that its tooltip names.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.icons.IconKeys
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.model.CommonTrigger

internal class NavigationButtons(private val dialog: FileDialogEntity, private val headerButtonStyle: ButtonStyle) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // History state is read outside of the button scopes.
    val backModifier = Modifier.tooltip("Go back", CommonTrigger.Back)
    val arrowLeft = IconKeys.arrowLeft
    // False when there is no earlier entry, which leaves the Back button disabled.
    val hasPrev = dialog.history.history.hasPrev()
    RTenterScope(rowScope, 63)
    rowScope.Button(backModifier,
                    key = arrowLeft,
                    style = headerButtonStyle,
                    enabled = hasPrev,
                    onClick = RTclosure(arrayOf<Any?>(), GoBackAction))
    RTexitScope(rowScope)
    RTenterScope(rowScope, 64)
    Spacer(rowScope, Modifier.width(8.dp))
    RTexitScope(rowScope)
    val forwardModifier = Modifier.tooltip("Go forward", CommonTrigger.Forward)
    val arrowRight = IconKeys.arrowRight
    // Same check in the forward direction: false when there is no later entry, which disables the
    // Forward button.
    val hasNext = dialog.history.history.hasNext()
    RTenterScope(rowScope, 65)
    rowScope.Button(forwardModifier,
                    key = arrowRight,
                    style = headerButtonStyle,
                    enabled = hasNext,
                    onClick = RTclosure(arrayOf<Any?>(), GoForwardAction))
    RTexitScope(rowScope)
  }
}
