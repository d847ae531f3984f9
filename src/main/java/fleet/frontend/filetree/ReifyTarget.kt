/*
 * Reifies the file address and sets it as the tab's target, without any checks.
 */
package fleet.frontend.filetree

import fleet.api.FileAddress

internal class ReifyTarget(private val workspaceTreeTabEntity: WorkspaceTreeTabEntity, private val fileAddress: FileAddress) {
  suspend operator fun invoke() {
    reifyAndSetTarget(workspaceTreeTabEntity, fileAddress)
  }
}
