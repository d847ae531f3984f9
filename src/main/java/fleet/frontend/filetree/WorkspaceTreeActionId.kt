/*
 * Lists the workspace tree action identifiers. Each entry wraps its raw string in an ActionId when
 * it is constructed, and the raw string itself is not kept as a property.
 */
package fleet.frontend.filetree

import noria.model.ActionId

enum class WorkspaceTreeActionId(rawActionId: String) {
  NewFilesTree("files/new-tool"),
  JumpToFilesTree("files/jump-to-tool"),
  RemoveFile("files/remove-folder"),
  DeleteFileOrFolder("files/delete"),
  ShowInBrowser("files/show-in-browser"),
  ShowInFiles("files/show-in-files"),
  ShowInFileManager("files/show-in-file-manager"),
  PreviousCompactFolder("files/previous-compact-folder"),
  NextCompactFolder("files/next-compact-folder"),
  ;
  val id: ActionId = ActionId(rawActionId)
}
