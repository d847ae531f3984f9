/*
 * Defines the action that reveals selected files in the system file manager. Its dynamic presenter
 * keeps only the files on the local machine. Only when at least one remains does it set a name and
 * aliases built from the file manager's display name, and attach a callback that reveals each path
 * in turn inside a saga.
 */
package fleet.frontend.filetree

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.SUPERVISOR_TAG
import fleet.frontend.ui.gotoPanel.REVEAL_IN_EXTERNAL_ACTION_TAG
import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.windowManagement.extensions.getDisplayName
import noria.windowManagement.extensions.revealFileInManager
import fleet.frontend.isOnLocalMachine
import fleet.kernel.saga

internal object ShowInFileManagerAction : Function1<ActionBuilder, Presenter> {
  override fun invoke(builder: ActionBuilder): Presenter {
    val fileManagerRequirement = builder.required(CommonDataKeys.fileManagerActionDataKey)
    val filesRequirement = builder.required(FleetDataKeys.files)
    builder.tags(REVEAL_IN_EXTERNAL_ACTION_TAG, SUPERVISOR_TAG)
    builder.shortcut(CommonTrigger.ShowInFileManager)
    return builder.dynamic {
      val localFilePaths = getValue(filesRequirement).filter { it.fileAddress.isOnLocalMachine() }.map { it.fileAddress.path.joinToString() }
      // With no local files, no name, aliases or callback are set.
      if (localFilePaths.isNotEmpty()) {
        val fileManagerName = getDisplayName(getValue(fileManagerRequirement))
        name = "Open in $fileManagerName"
        aliases = listOf("Show in $fileManagerName", "Reveal in $fileManagerName", "Select in $fileManagerName")
        callback {
          coroutineScope.saga {
            for (filePath in localFilePaths) {
              // The file manager value is read again here, inside the callback.
              revealFileInManager(getValue(fileManagerRequirement), filePath)
            }
          }
        }
      }
    }
  }
}
