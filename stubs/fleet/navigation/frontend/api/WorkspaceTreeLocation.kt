// Stand-in for the host IDE's navigation API: locations of the Files view.
package fleet.navigation.frontend.api

import fleet.navigation.common.api.ViewTypeId
import kotlinx.serialization.Serializable

/** Where the Files view is to go: nowhere in particular, or to a file or folder. */
@Serializable
sealed class WorkspaceTreeLocation {
  @Serializable
  data class FileAddress(val fileAddress: fleet.api.FileAddress) : WorkspaceTreeLocation()

  @Serializable
  data object None : WorkspaceTreeLocation()
}

val workspaceTreeViewTypeId: ViewTypeId<WorkspaceTreeLocation> = ViewTypeId("workspace-tree")
