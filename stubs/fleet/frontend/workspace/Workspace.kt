// Stand-in for the host IDE's workspace service: removing a root folder.
package fleet.frontend.workspace

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.change

/** Removes the workspace root at [fileAddress]. */
suspend fun removeWorkspaceRoot(fileAddress: FileAddress) {
  change {
    SharedWorkspaceRootEntity.dirAddressAttr.entity(fileAddress)?.let { delete(it) }
  }
  println("[workspace] removed root ${fileAddress.path}")
}
