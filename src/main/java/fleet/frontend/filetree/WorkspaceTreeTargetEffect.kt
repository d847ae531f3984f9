/*
 * Keeps the workspace tree's target in step with the focused editor. It returns early when there
 * is no focused window, no view for the tab, or the tab is hidden. Otherwise it launches
 * background effects that reify the active tab's file address as the target. The first effect acts
 * only when the workspace tab itself is focused. The second, keyed on the file address, runs when
 * the workspace tab is not focused but the active tab is, shows a file, and no drag is active.
 */
package fleet.frontend.filetree

import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.frontend.layout.fileAddress
import fleet.frontend.layout.isVisible
import fleet.frontend.layout.lastFocusedWindowLayoutOrNull
import fleet.frontend.navigation.viewEntity
import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.getCurrent
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.input.pointer.DragAndDropTransferState
import noria.ui.input.pointer.localDragAndDropTransferState

internal class WorkspaceTreeTargetEffect(private val workspaceTreeTabEntity: WorkspaceTreeTabEntity) {
  @Composable
  operator fun invoke(context: NoriaContext) {
    val window = lastFocusedWindowLayoutOrNull() ?: return
    val tab = viewEntity(workspaceTreeTabEntity) ?: return
    if (!tab.isVisible) return
    val transferState = context.getCurrent(localDragAndDropTransferState).read()
    val activeTab = window.lastFocusedTabGroup?.active
    val workspaceTabIsFocused = tab.isFocused
    val fileAddress = activeTab?.fileAddress

    // workspaceTreeTabEntity.targetEntry is not reified entity, reifying here if necessary
    RTenterScope(context, 268)
    context.LaunchedBackgroundEffect {
      ReifyTargetIfFocused(
        workspaceTreeTabEntity = workspaceTreeTabEntity,
        fileAddress = fileAddress,
        workspaceTabIsFocused = workspaceTabIsFocused,
        localDragAndDropTransferState= transferState
      ).invoke()
    }
    RTexitScope(context)
    if (!workspaceTabIsFocused) {
      if (fileAddress != null) {
        // activeTab cannot be null here, since fileAddress was read from it.
        if (activeTab.isFocused && transferState == DragAndDropTransferState.Idle) {
          RTenterScope(context, 269)
          // Keying on fileAddress means a different active file leads to a new launch.
          context.LaunchedBackgroundEffect(fileAddress) {
            ReifyTarget(workspaceTreeTabEntity, fileAddress).invoke()
          }
          RTexitScope(context)
        }
      }
    }
  }

}
