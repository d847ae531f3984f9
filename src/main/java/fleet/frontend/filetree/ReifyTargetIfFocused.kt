/*
 * Reifies the file address and sets it as the tab's target only when no target is set yet, an
 * address is present, the workspace tab is focused and no drag and drop is in progress.
 */
package fleet.frontend.filetree

import fleet.api.FileAddress
import noria.ui.input.pointer.DragAndDropTransferState

internal class ReifyTargetIfFocused(
  private val workspaceTreeTabEntity: WorkspaceTreeTabEntity,
  private val fileAddress: FileAddress?,
  private val workspaceTabIsFocused: Boolean,
  private val localDragAndDropTransferState: DragAndDropTransferState,
) {
  suspend operator fun invoke() {
    if (
      workspaceTreeTabEntity.targetEntry == null &&
      (fileAddress != null) &&
      workspaceTabIsFocused &&
      localDragAndDropTransferState == DragAndDropTransferState.Idle
    ) {
      reifyAndSetTarget(workspaceTreeTabEntity, fileAddress)
    }
  }
}
