/*
 * Maps the current text input data to fresh data holding the dialog's path text, and returns the
 * input unchanged once the dialog entity no longer exists.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.frontend.filetree.chooser.FileDialogEntity
import noria.model.components.TextInputData
import noria.ui.components.createTextInputData

internal class ComboboxDialogTextInput(private val dialogData: FileDialogEntity) : (TextInputData) -> TextInputData {

  override fun invoke(it: TextInputData): TextInputData {
    return if (dialogData.exists()) {
      val pathText: String = dialogData.pathText()
      // The timestamp is one past the last scroll command's timestamp (41 becomes 42), or 0 when
      // there is none, so the new data always carries a later stamp.
      noria.ui.components.createTextInputData(
        pathText,
        timestamp = it.editor.scrollCommand?.let { command -> command.timestamp + 1 } ?: 0L
      )
    }
    else {
      it
    }
  }

}
