/*
 * Names each file dialog action by a fixed raw id, so the dialog and its usage report share one
 * list.
 */
package fleet.frontend.filetree

import noria.model.ActionId

enum class FileDialogActionIds(rawActionId: String) {
  Close("file-dialog/close"),
  NavBack("file-dialog/back"),
  NavForward("file-dialog/forward"),
  NavUp("file-dialog/up"),
  ToggleHidden("file-dialog/toggle-hidden-files"),
  Open("file-dialog/complete-path"),
  CompletePath("file-dialog/apply-path-completion"),
  Confirm("file-dialog/confirm"),
  ;
  /**
   * Built once per constant when the enum initializes, so every use of an entry shares one
   * ActionId.
   */
  val id: ActionId = ActionId(rawActionId)
}

/**
 * Ids of the dialog's actions, for the host's action usage reports.
 */
internal val fileDialogActionIdsReport: () -> List<ActionId> = { FileDialogActionIds.entries.map { it.id } }
