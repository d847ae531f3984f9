/*
 * Builds a file dialog header column. When dialog.newFile holds, it shows the name input with
 * focus disabled, sized to that input, and a 12 dp gap below it. A row with Cancel follows, plus
 * Add only when dialog.newFile is false.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.Composable
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import noria.model.CommonTrigger
import noria.model.performAction
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.NoriaContext
import noria.remember
import noria.ui.core.contextActions
import noria.ui.withModifier

@Composable
private fun NoriaContext.FileDialogTopColumnContent(dialog: FileDialogEntity, headerButtonStyle: ButtonStyle) {
    if (dialog.newFile) {
        Layout(
            content = {
                withModifier(Modifier.focusProperties { canFocus = false }) {
                    // Wrapped so the input is skipped by focus traversal while still being shown.
                    newFileTextInput(dialog)
                }
            },
            measurePolicy = remember {
                // Measures only the first child with the incoming constraints and sizes the layout
                // to exactly that child, so the content must emit at least one child; remember
                // keeps one policy instance across recompositions.
                MeasurePolicy { measurables, constraints ->
                    val placeable = measurables.first().measure(constraints)
                    layout(placeable.width, placeable.height) {
                        placeable.place(0, 0)
                    }
                }
            },
        )
        Spacer(modifier = Modifier.height(12.dp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Cancel is dispatched as CommonTrigger.Cancel through the action context, so whatever
        // action is bound to that trigger does the closing.
        Button(style = headerButtonStyle, text = "Cancel",
            onClick = { performAction(actionContext, CommonTrigger.Cancel) })
        if (!dialog.newFile) {
            // Confirm runs the dialog's Confirm action (ConfirmDialog) for the dialog.
            Button(style = headerButtonStyle, text = "Add", onClick = { confirmAction() })
        }
    }
}
