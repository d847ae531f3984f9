package fleet.frontend.filetree

import fleet.frontend.navigation.FileViewLocation
import fleet.frontend.navigation.fileViewId
import fleet.frontend.navigation.navigationLocation
import fleet.navigation.common.api.ViewLocation

// Locations to open for the item's file, or none when it has no file address.
internal suspend fun workspaceItemViewLocations(
  workspaceItem: WorkspaceTreeItem,
): List<ViewLocation<*>> {
  val file = workspaceItem.contextFile()
  // An item with no context file, or with a file lacking an address, yields an empty list rather
  // than a null entry.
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

  return listOfNotNull(fileViewLocation)
}
