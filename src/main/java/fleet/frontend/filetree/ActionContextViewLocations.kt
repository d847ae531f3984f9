/*
 * Maps a workspace tree item to the view locations an action can open: one file view at its
 * context file's address, when there is one.
 */
package fleet.frontend.filetree

import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigationLocation
import fleet.navigation.common.api.ViewLocation

internal suspend fun actionContextViewLocations(
  workspaceItem: WorkspaceTreeItem
): List<ViewLocation<*>> {

  val file = workspaceItem.contextFile()
  val fileViewLocation = file?.fileAddress?.let { fileAddress ->
    ViewLocation(
      fileViewId,
      FileViewLocation(
        navigationLocation(
          fileAddress
        )
      )
    )
  }

  // The list is empty when the item has no context file or that file has no address.
  return listOfNotNull(fileViewLocation)
}
