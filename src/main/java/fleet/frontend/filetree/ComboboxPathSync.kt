/*
 * Pushes the dialog's path text into the text input when the two differ, with a scroll timestamp
 * one past the last one. It then clears the target directory validation error in a separate async
 * change, if the dialog still exists.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.kernel.plugins.PluginScope
import noria.StateCell
import noria.model.components.TextInputData
import noria.readNonReactive
import noria.ui.components.createTextInputData

internal class ComboboxPathSync(
  private val pathText: String,
  private val textInputDataState: StateCell<TextInputData>,
  private val pluginScope: PluginScope,
  private val dialogData: FileDialogEntity,
) : () -> Unit {


  override fun invoke() {
    // Because of this equality check, an input that already matches is neither rewritten nor has
    // its error cleared.
    if (pathText != textInputDataState.readNonReactive().content) {
      textInputDataState.update { textInput ->
        noria.ui.components.createTextInputData(
          pathText,
          timestamp = textInput.editor.scrollCommand?.let { command -> command.timestamp + 1 } ?: 0L
        )
      }
      // This change runs apart from the text update, so it may land later, and it writes nothing
      // if the dialog was removed in between.
      pluginScope.changeAsync {
        if (dialogData.exists()) {
          this[dialogData, FileDialogEntity.targetDirectoryValidationErrorAttr] = null
        }
      }
    }
  }

}
