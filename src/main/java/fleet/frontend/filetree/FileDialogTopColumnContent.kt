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
import fleet.compose.theme.components.ButtonStyle
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.NoriaContext
import noria.remember
import noria.ui.core.contextActions
import noria.ui.withModifier

private fun NoriaContext.FileDialogTopColumnContent(dialog: FileDialogEntity, headerButtonStyle: ButtonStyle) {
    if (dialog.newFile) {
        // Measures the single child with the parent's constraints, reports exactly its size and
        // places it at the origin; first() throws if the content emits nothing.
        Layout(
            content = {
                withModifier(Modifier.focusProperties { canFocus = false }) {
                    // The name input here cannot take focus, so keyboard focus never lands on it
                    // from this column.
                    newFileTextInput(dialog)
                }
            },
            measurePolicy = remember {
                // Remembered so the same policy instance is reused across recompositions.
                MeasurePolicy { measurables, constraints ->
                    val placeable = measurables.first().measure(constraints)
                    layout(placeable.width, placeable.height) {
                        placeable.place(0, 0)
                    }
                }
            },
        )
        // Same 12dp gap as below the name input in the entry column.
        Spacer(modifier = Modifier.height(12.dp))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        val _dialog = dialog
        val _headerButtonStyle = headerButtonStyle
        Button(modifier = Modifier.contextActions(action(Cancel)),
            style = styleHints(LocalNoriaWindowId.current, _headerButtonStyle),
            content = "Cancel")
        // In new-file mode only Cancel is shown; confirming happens from the name input instead.
        if (!dialog.newFile) {
            // Confirm runs on a copy of the action context that carries this dialog under
            // FileDialogParams.FileDialogEntity.
            Button(modifier = Modifier.contextActions(copy(currentActionContext,
                mapOf(Pair(FileDialogParams.FileDialogEntity,
                    _dialog))).action(Confirm)),
                style = styleHints(LocalNoriaWindowId.current, _headerButtonStyle),
                content = "Add")
        }
    }
}
