/*
 * Lists more workspace tree action identifiers wrapped in ActionId. OpenInSplit is the only one
 * without the files/ prefix.
 */
package fleet.frontend.filetree

import noria.model.ActionId

enum class WorkspaceTreeActionIds(rawActionId: String) {
  Open("files/open-context-menu"),
  OpenInSplit("open-in-split"),
  InitFileCreation("files/new-file"),
  InitFolderCreation("files/new-folder"),
  InitRename("files/rename"),
  CancelRename("files/rename-cancel"),
  CopyName("files/copy-name"),
  ;
  val id: ActionId = ActionId(rawActionId)
}
