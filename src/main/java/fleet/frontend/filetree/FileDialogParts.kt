package fleet.frontend.filetree

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.Layout
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.api.FileInfo
import fleet.api.ProtocolPath
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.UiText
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.confirmFileDialog
import fleet.frontend.filetree.chooser.currentDirectory
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FetchRequest
import fleet.frontend.filetree.fsentry.internal.reifyFsEntry
import fleet.frontend.filetree.fsentry.internal.scheduleFetching
import fleet.frontend.layout.DialogEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.model.Action
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.model.PerformScope
import noria.model.components.TreePath
import noria.model.performAction
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.TreeModel
import noria.ui.components.tree.treeCursor
import noria.ui.events.HandlerScope

// Pieces of the file dialog (FileDialogView.kt) that are plain glue between its parts.

/**
 * Renders a dialog tree row the way the files tree does (context menu, inline rename / new-file
 * editor, hidden-file dimming from the dialog root).
 */
internal fun fsEntry(
  item: WorkspaceTreeItem,
  allowFiles: Boolean,
  pluginScope: PluginScope,
  filesTreeOptions: FilesTreeOptions,
): @Composable (NoriaContext, TreePath, TreeItemOpts) -> Unit = { context, path, opts ->
  context.renderWorkspaceItem(item, path, opts, filesTreeOptions)
}

/**
 * Expanding a dialog tree row lets the item load its children (folders fetch their listing).
 */
internal fun WorkspaceTreeItem.handleRaw(pluginScope: PluginScope): ((ClosureContext, ActionContext) -> Unit)? =
  { _, actionContext -> expand(actionContext) }

/**
 * Per-row actions of the dialog tree: none, the row's context menu comes from the dialog root's
 * menu items and the tree's own actions.
 */
internal fun treeItemActions(item: WorkspaceTreeItem, filesTreeOptions: FilesTreeOptions): List<Action> = emptyList()

/**
 * Target entry and folder of the dialog as stored in the database (changed by the path field,
 * history navigation or choosing a file).
 */
internal fun targetUpdatesFlowQuery(dialogData: FileDialogEntity): () -> DialogUpdate.UpdateTarget = {
  if (dialogData.exists()) DialogUpdate.UpdateTarget(dialogData.targetEntry, currentDirectory(dialogData))
  else DialogUpdate.UpdateTarget(null, null)
}

/**
 * Keeps the dialog's target and the tree cursor in step: an update stores its entry as the target
 * (if it concerns the folder shown) and moves the cursor to it when the cursor is elsewhere.
 */
internal fun targetUpdatesCollector(
  treeModel: TreeModel<WorkspaceTreeItem>,
  dialogData: FileDialogEntity,
): FlowCollector<DialogUpdate.UpdateTarget> = FlowCollector { update ->
  val entry = update.entry
  change {
    if (dialogData.exists() && dialogData.targetEntry != entry && update.currentDirectory == currentDirectory(dialogData)) {
      set(dialogData, FileDialogEntity.targetEntryAttr, entry)
    }
  }
  if (entry != null && entry.exists() && (treeModel.treeCursor()?.item as? FileWorkspaceTreeItem)?.deepestEntry != entry) {
    expandCommand(treeModel.root, entry)?.let { treeModel.select(it) }
  }
}

/**
 * The folder shown is (re)listed when the dialog enters it.
 */
internal fun PluginScope.fileTreeSideEffect(currentDir: FSDirectory) {
  launch { scheduleFetching(currentDir, FetchRequest.FETCH_SINGLE_LEVEL) }
}

@Composable
internal fun NoriaContext.fileTreeContent(
  pluginScope: PluginScope,
  dialogData: FileDialogEntity,
  treeModel: TreeModel<WorkspaceTreeItem>,
  filesTreeOptions: FilesTreeOptions,
) {
  fileTreeView(treeModel, dialogData, filesTreeOptions)
}

/**
 * Cancel button: the caller learns there is no choice, then the dialog closes.
 */
internal fun cancelDialogAction(dialog: DialogEntity<FileDialogEntity>, pluginScope: PluginScope): (HandlerScope) -> Unit = {
  pluginScope.changeAsync {
    if (dialog.exists()) {
      dialog.userEntity.onCancel?.invoke()
      delete(dialog)
    }
  }
}

/**
 * New Folder button: an inline folder-name editor in the folder shown, then focus to the tree so
 * the name can be typed.
 */
internal fun newFolderAction(
  treeModel: TreeModel<WorkspaceTreeItem>,
  switchFocusToTree: () -> Unit,
  pluginScope: PluginScope,
): (HandlerScope) -> Unit = {
  val rootItem = treeModel.root.item
  if (rootItem.allowCreateChild) {
    treeModel.cancelSearch()
    pluginScope.changeAsync {
      val input = with(rootItem.root) { newFile(rootItem, true) }
      if (input != null) treeModel.select(input.treePath())
    }
    switchFocusToTree()
  }
}

/**
 * Confirm button: the same as pressing Enter in the dialog.
 */
internal fun HandlerScope.confirmAction() {
  performAction(actionContext, CommonTrigger.ConfirmDialog)
}

internal fun confirmDialogCallback(dialog: DialogEntity<FileDialogEntity>): (PerformScope) -> Unit = {
  it.coroutineScope.launch { change { confirmFileDialog(dialog) } }
}

/**
 * Closes the dialog after an unexpected failure, as if cancelled.
 */
internal fun ChangeScope.closeDialog(dialogData: FileDialogEntity) {
  if (dialogData.exists()) {
    dialogData.onCancel?.invoke()
    delete(dialogData)
  }
}

/**
 * A suggestion chosen in the path popup: a folder is entered (and its children suggested), a file
 * becomes the target.
 */
internal fun pathCompletionListAction(
  pluginScope: PluginScope,
  dialogData: FileDialogEntity,
  completionResultState: StateCell<PathCompletionResult?>,
  completionSendChannel: SendChannel<PathCompletionCommand>,
): (FileInfo) -> Unit = { fileInfo ->
  completionResultState.update { null }
  pluginScope.launch {
    val fs = dialogData.history.fs
    val entry = ProtocolPath.ofOrNull(fileInfo.name, fs.os)?.let { reifyFsEntry(fs, it, true) }
    if (entry == null) change(ComboboxAccessError(dialogData))
    else change(PathCompletionChange(entry, dialogData, completionSendChannel))
  }
}

/**
 * A suggestion row: its path text, folders with a trailing separator.
 */
internal fun pathCompletionListFormat(dialogData: FileDialogEntity): @Composable NoriaContext.(FileInfo, fleet.compose.theme.components.ItemOpts) -> Unit = { fileInfo, _ ->
  UiText(fileInfo.name)
}

/**
 * Right column of the dialog header: Up and Filters, below a blank as tall as the Name input (plus
 * its gap) in save dialogs, so the buttons line up with the path field.
 */
@Composable
internal fun ColumnScope.fileDialogTrailingColumn(dialog: FileDialogEntity, headerButtonStyle: ButtonStyle) {
  if (dialog.newFile) {
    Layout(content = { (this as NoriaContext).nonFocusableNewFileLayoutContent(dialog) }, measurePolicy = ColumnMeasurePolicy)
  }
  Row(verticalAlignment = Alignment.CenterVertically) {
    FileDialogTopRow(dialog, headerButtonStyle)(this)
  }
}

/**
 * [f] applied only when [condition] holds (for modifier chains).
 */
internal inline fun <T> T.letIf(condition: Boolean, f: T.() -> T): T = if (condition) f() else this
