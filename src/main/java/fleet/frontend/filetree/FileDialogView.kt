/*
 * Renders a file or folder chooser dialog whose state lives in a FileDialogEntity. The dialog has
 * a header with a path combobox or new-file name input, a file tree rooted at the dialog's current
 * directory, and a bottom row with Cancel, New Folder and confirm buttons. fileDialog builds the
 * tree model from the entity. syncTree then merges the tree's cursor moves with database-driven
 * target updates and feeds both, one after another, into a single collector. The combobox mirrors
 * the entity's path text and opens a completion popup driven by a command channel. Close,
 * navigation, hidden-file and confirm actions are attached to the whole dialog column.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.isWindows
import fleet.api.resolveChild
import fleet.api.separator
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.foundation.onFocusLost
import fleet.compose.theme.Edge
import fleet.compose.theme.defaultPopupModifier
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.buttonStyle
import fleet.compose.theme.components.largeButtonStyle
import fleet.compose.theme.components.largePrimaryButtonStyle
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.layout.topDialog
import fleet.frontend.LocalPluginScope
import fleet.frontend.dialogRenderer
import fleet.frontend.actions.allowSupervisor
import fleet.frontend.actions.reportedActions
import fleet.frontend.editor.validateNewFile
import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.frontend.filetree.chooser.currentDirectory
import fleet.frontend.filetree.chooser.fileDialogKey
import fleet.frontend.filetree.chooser.identity
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.layout.DialogEntity
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.ui.components.validationErrorPopup
import fleet.frontend.ui.db.dbCell
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.kernel.saga
import fleet.util.channels.channels
import fleet.util.enumSetOf
import fleet.util.logging.logger

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.merge

import noria.NoriaContext
import noria.StateCell
import noria._lambda
import noria.lens
import noria.readNonReactive
import noria.remember
import noria.scope
import noria.sideEffect
import noria.state
import noria.model.Action
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.PopupFocusPolicy
import noria.model.Propagate
import noria.model.buildAction
import noria.model.performAction
import noria.model.components.TextInputData
import noria.ui.withModifier
import noria.ui.components.PopupConstraints
import noria.ui.components.TextInput
import noria.ui.components.createTextInputData
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle
import noria.ui.components.textInputModel
import noria.ui.components.withCloseablePopup
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListCellHeight
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeModel
import noria.ui.components.tree.TreeViewOptions
import noria.ui.components.tree.onTreeCursorChange
import noria.ui.components.tree.treeModel
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator
import noria.ui.core.actionContextCollector
import noria.ui.core.boundary
import noria.ui.core.contextActions
import noria.ui.core.overrideContextActions

/**
 * Created on first access, keyed on the FileDialogEntity class.
 */
internal val logger by lazy { logger<FileDialogEntity>() }

@Composable
private fun NoriaContext.filesTreeModel(dialogData: FileDialogEntity, filesTreeOptions: FilesTreeOptions): TreeModel<WorkspaceTreeItem> {
  // Uses the current directory as root only while its entity still exists. Otherwise the tree
  // falls back to a filesystem-service item for the history's host. Both variants share a
  // FileDialogWorkspaceTreeRoot over the same dialog data.
  val root = currentDirectory(dialogData)?.takeIf { it.exists() }
             ?.let { FileWorkspaceTreeItemImpl(it, null, FileDialogWorkspaceTreeRoot(dialogData)) }
             ?: FsServiceWorkspaceTreeItem(dialogData.history.hostId, FileDialogWorkspaceTreeRoot(dialogData))

  val pluginScope = LocalPluginScope.current

  // Passing true marks the root, which treeItem makes non-selectable. allowFile decides whether
  // file children are listed at all.
  val rootTreeItem = root.treeItem(pluginScope, dialogData.allowFile, filesTreeOptions, true)
  // Single-click opening follows the workspace tree's toggle setting. The tree stops being
  // interactive while renamedItem is set. resolveAncestors expands only paths whose key is a
  // FileWorkspaceItemKey pointing at an existing FSEntry; any other path is returned unchanged.
  return treeModel(
    rootTreeItem,
    options = TreeViewOptions(
      openOnSingleClick = queryFrontendSettings(WorkspaceTreeSettingsKeys.toggleFolderMode) == WorkspaceTreeSettingsKeys.ClickMode.singleClick,
      preview = false,
      sortTopLevel = false,
      pinTabOnClick = false,
      speedSearchOptions = SpeedSearchOptions.Default(),
      interactive = dialogData.renamedItem == null,
      cellSpacing = defaultListItemSpacing(),
    ),
    resolveAncestors = { path ->
      path.key
        .let { it as? FileWorkspaceItemKey }
        ?.let { entity(it.fsEntryEid) as? FSEntry }
        ?.let { expandCommand(rootTreeItem, it) }
      ?: path
    },
  ) { confirmedItems ->
    confirmedItems.singleOrNull()?.item?.let { item ->
      val actionContext = this.actionContext
      // Runs only when exactly one item was confirmed; multi-item or empty confirmations do
      // nothing. The action context is captured before the saga starts, so the saga sees the
      // context from the moment of confirmation.
      pluginScope.saga {
        confirmFilesTreeItem(item, actionContext, dialogData)
      }
    }
    // STOP is returned even when nothing was confirmed, so the confirm event never reaches outer
    // handlers.
    Propagate.STOP
  }
}

/**
 * Converts a workspace item and, lazily through the children lambda, its descendants into tree
 * items. Every descendant is built with root = false, so only the top item is unselectable.
 * New-file items render as previews.
 */
fun WorkspaceTreeItem.treeItem(
  pluginScope: PluginScope,
  allowFiles: Boolean,
  filesTreeOptions: FilesTreeOptions,
  root: Boolean
): TreeItem<WorkspaceTreeItem> {
  val item = this
  return TreeItem(
    id = item.key, item = item,
    expandable = item.expandable,
    root = root,
    preview = item is NewFileWorkspaceTreeItem,
    selectable = !root,
    renderItem = fsEntry(item, allowFiles, pluginScope, filesTreeOptions),
    handleCommand = item.handleRaw(pluginScope),
    name = item.name,
    actions = treeItemActions(item, filesTreeOptions),
    // Folder-only dialogs list no files.
    children = { item.children.filter { allowFiles || it.isDirectory() }.map { it.treeItem(pluginScope, allowFiles, filesTreeOptions, false) } },
  )
}

@Composable
private fun NoriaContext.syncTree(dialogData: FileDialogEntity, treeModel: TreeModel<WorkspaceTreeItem>) {
  // Scoped to the dialog identity, so the channel, cursor subscription and flow are rebuilt for a
  // different dialog but kept across recompositions of the same one.
  val cursorsUpdatesFlowModel: Flow<DialogUpdate.UpdateTarget> = scope(dialogData.identity) {
    val (send, recv) = remember {
      // Holds up to 1024 pending updates; past that, send waits for the collector.
      channels<DialogUpdate.UpdateTarget>(1024)
    }
    onTreeCursorChange(treeModel) { item ->
      if (dialogData.exists())
        send.send(DialogUpdate.UpdateTarget(
          entry = (item as? FileWorkspaceTreeItem)?.entry,
          currentDirectory = currentDirectory(dialogData)))
    }
    // Remembered so that only one flow is ever created over the receive channel; a channel
    // consumed as a flow can be collected only once.
    remember { recv.consumeAsFlow() }
  }

  // Restarts when the dialog identity changes. Cursor updates and query-driven updates go to the
  // same collector and are applied in the order they arrive.
  LaunchedBackgroundEffect(dialogData.identity) {
    val targetUpdatesFlowModel: Flow<DialogUpdate.UpdateTarget> = queryAsFlow(targetUpdatesFlowQuery(dialogData))

    merge(cursorsUpdatesFlowModel, targetUpdatesFlowModel).collect(targetUpdatesCollector(treeModel, dialogData))
  }
}

fun ContributionScope.fileDialogExt() {
  // Registers this renderer for dialogs carrying fileDialogKey; the renderer's second argument is
  // ignored.
  dialogRenderer(fileDialogKey) { dialog, _ -> fileDialog(dialog) }
}

@Composable
internal fun NoriaContext.fileDialog(dialog: DialogEntity<FileDialogEntity>, modifier: Modifier = Modifier) {
  val dialogData = dialog.userEntity
  val filesTreeOptions = FilesTreeOptions(dialogData.allowFile, false, true)

  // Keyed on the dialog identity, so recomposition reuses the tree model and its expansion and
  // cursor state.
  val treeModel = scope(dialogData.identity) { filesTreeModel(dialogData, filesTreeOptions) }
  syncTree(dialogData, treeModel)
  val nameInputFocusRequester = remember { FocusRequester() }
  val comboboxFocusRequester = remember { FocusRequester() }
  val treeFocusRequester = remember { FocusRequester() }
  // New-file dialogs start with focus in the name input; all others start in the path combobox.
  // Remembered per dialogData.
  val defaultFocusRequester = remember(dialogData) {
    if (dialogData.newFile) nameInputFocusRequester
    else comboboxFocusRequester
  }

  // The height is fixed at 536dp. dialogActions overrides the context actions of everything inside
  // the column, including the tree and inputs.
  Column(
    modifier =
    modifier
      .topDialog()
      .defaultFocusOnEnter(defaultFocusRequester)
      .fillMaxWidth().height(536.dp).overrideContextActions(dialogActions(dialog)),
    stretchContent = true,
  ) {
    fileDialogTop(dialogData, nameInputFocusRequester, comboboxFocusRequester)
    // The tree takes all height left between the header row and the bottom row.
    withModifier(Modifier.weight(1f)) {
      renderFileTree(dialogData, treeModel, filesTreeOptions, treeFocusRequester)
    }
    // Lets the New Folder action move focus into the tree, through the focus requester attached in
    // renderFileTree.
    renderBottom(dialog, treeModel) { treeFocusRequester.requestFocus() }
  }
}

/**
 * Builds six actions, each allowed under the supervisor. Close, Back, Forward and Confirm run
 * callbacks, while Up and Toggle Hidden use dynamic handlers. Each is bound to a common trigger,
 * so the shortcuts work anywhere inside the dialog column.
 */
@Composable
private fun NoriaContext.dialogActions(dialog: DialogEntity<FileDialogEntity>): List<Action> =
  listOf(buildAction(FileDialogActionIds.Close.id, "Close Dialog") {
    shortcut(CommonTrigger.Cancel)
    allowSupervisor()
    callback(FileDialogCloseCallback(dialog))
  }, buildAction(FileDialogActionIds.NavBack.id, "Back") {
    shortcut(CommonTrigger.Back)
    allowSupervisor()
    callback(FileDialogNavBackCallback(dialog))
  }, buildAction(FileDialogActionIds.NavForward.id, "Forward") {
    shortcut(CommonTrigger.Forward)
    allowSupervisor()
    callback(FileDialogNavForwardCallback(dialog))
  }, buildAction(FileDialogActionIds.NavUp.id, "Up") {
    shortcut(CommonTrigger.Up)
    allowSupervisor()
    dynamic(FileDialogNavUpDynamic(dialog))
  }, buildAction(FileDialogActionIds.ToggleHidden.id, "Toggle Hidden Files") {
    shortcut(CommonTrigger.ToggleHiddenFiles)
    allowSupervisor()
    dynamic(FileDialogToggleHiddenDynamic(dialog))
  }, buildAction(FileDialogActionIds.Confirm.id, "Confirm") {
    shortcut(CommonTrigger.ConfirmDialog)
    allowSupervisor()
    callback(confirmDialogCallback(dialog))
  })

@Composable
private fun NoriaContext.renderBottom(
  dialog: DialogEntity<FileDialogEntity>, treeModel: TreeModel<WorkspaceTreeItem>,
  switchFocusToTree: () -> Unit,
) {
  val pluginScope = LocalPluginScope.current
  // Only the top edge gets a border, separating the buttons from the tree.
  Row(Modifier.surface(
    borders = Thickness.regular,
    borderColor = theme[ThemeKeys.border],
    borderEdges = enumSetOf(Edge.Top),
  ).background(theme[ThemeKeys.popupGoToBackground]).padding(12.dp)) {
    Button(
      style = largeButtonStyle(), text = "Cancel",
      onClick = cancelDialogAction(dialog, pluginScope)
    )
    // The weighted spacer pushes New Folder and the confirm button to the right edge and leaves
    // Cancel on the left.
    Spacer(Modifier.weight(1f))
    Spacer(Modifier.width(12.dp))
    Button(
      style = largeButtonStyle(), text = "New Folder",
      onClick = newFolderAction(
        treeModel = treeModel, switchFocusToTree = switchFocusToTree,
        pluginScope = pluginScope
      )
    )
    Spacer(Modifier.width(12.dp))
    // Enabled only while both the target directory and the new file name are free of validation
    // errors. The label comes from the entity's confirmName.
    Button(
      style = largePrimaryButtonStyle(), text = dialog.userEntity.confirmName,
      enabled = dialog.userEntity.targetDirectoryValidationError == null && dialog.userEntity.newFileValidationError == null
    ) { confirmAction() }
  }
}

@Composable
internal fun NoriaContext.renderFileTree(
  dialogData: FileDialogEntity, treeModel: TreeModel<WorkspaceTreeItem>,
  filesTreeOptions: FilesTreeOptions,
  treeFocusRequester: FocusRequester
) {
  val pluginScope = LocalPluginScope.current

  boundary {
    // Keyed on the current directory, so fileTreeSideEffect runs again each time the directory
    // changes. Nothing runs while there is no current directory.
    currentDirectory(dialogData)?.let { currentDir ->
      sideEffect(currentDir) {
        pluginScope.fileTreeSideEffect(currentDir)
      }
    }

    // The focus requester sits on the tree container so that switchFocusToTree in the bottom row
    // can reach it.
    withModifier(Modifier
                   .focusRequester(treeFocusRequester)
                   .background(theme[ThemeKeys.islandBackground])
    ) {
      fileTreeContent(pluginScope, dialogData, treeModel, filesTreeOptions)
    }
  }
}

@Composable
private fun NoriaContext.fileDialogTop(
  dialog: FileDialogEntity, nameInputFocusRequester: FocusRequester,
  comboboxFocusRequester: FocusRequester,
) {
  Row(Modifier.surface(
    borders = Thickness.regular, borderColor =
    theme[ThemeKeys.border],
    borderEdges = enumSetOf(Edge.Bottom)
  ).background(theme[ThemeKeys.popupGoToBackground]).padding(12.dp)) {
    // Zero minimum width and 4dp padding keep the compact header buttons small. The same style is
    // shared by the leading and trailing columns.
    val headerButtonStyle = buttonStyle().run {
      copy(
        decorations = decorations.copy(
          minWidth = 0.dp,
          contentPadding = PaddingValues(
            horizontal = 4.dp,
            vertical = 4.dp,
          )
        )
      )
    }
    Column(horizontalAlignment = Alignment.End) {
      FileDialogTopColumnContent(dialog, headerButtonStyle)(this)
    }
    Spacer(Modifier.width(16.dp))
    // The entry column takes all width left between the leading and trailing columns.
    Column(Modifier.weight(1f), stretchContent = true) {
      FileDialogTopEntryColumn(dialog, nameInputFocusRequester, comboboxFocusRequester)
    }
    Column {
      fileDialogTrailingColumn(dialog, headerButtonStyle)
    }
  }
}

@Composable
internal fun NoriaContext.newFileTextInput(dialogData: FileDialogEntity, modifier: Modifier = Modifier) {
  // The getter uses !!, so this input requires newFileName to be set while it is shown. The setter
  // stores the new value first, then recomputes the validation error.
  val textInputState = dbCell(getter = { dialogData.newFileName!! }) { data ->
    val prevFileName = dialogData.newFileName?.content
    set(dialogData, FileDialogEntity.newFileNameAttr, data)

    val fileName = data.content
    // A deleted current directory counts as no directory.
    val currentDirectory =
      dialogData.history.history.current()?.takeIf { it.exists() }

    val host = dialogData.history.fs
    // A child of the current directory when one exists. Otherwise the typed text is parsed as a
    // path on the host's OS. If there is no directory and the text does not parse, the address is
    // null and the outside-root error is set.
    val newFileAddress = currentDirectory?.fileAddress()?.resolveChild(fileName)
                         ?: ProtocolPath.ofOrNull(fileName, host.os)?.let { path ->
                           FileAddress(dialogData.history.hostId, path)
                         }

    if (newFileAddress == null) {
      set(dialogData, FileDialogEntity.newFileValidationErrorAttr, ValidationError("Cannot create file outside root"))
      return@dbCell
    }

    // Revalidates only when the text content changes, so edits that leave the content unchanged
    // keep the previous error.
    if (fileName != prevFileName) {
      set(dialogData, FileDialogEntity.newFileValidationErrorAttr,
          validateNewFile(newFileAddress = newFileAddress, fileName = fileName, allowEmpty = false, NewFileExistsCheck(newFileAddress))
            ?.let(::ValidationError)
      )
    }
  }

  // The same error field drives the red input style and the popup below the input.
  val style = if (dialogData.newFileValidationError != null) errorTextInputStyle() else defaultTextInputStyle()
  val errorModifier =
    modifier.validationErrorPopup(dialogData.newFileValidationError, Modifier.padding(4.dp).fillMaxWidth(), PopupConstraints.ParentWidth)
  TextInput(textInputModel(textInputState), errorModifier, style = style)
}

@Composable
internal fun NoriaContext.Combobox(dialogData: FileDialogEntity, modifier: Modifier = Modifier) {
  // Carries completion commands from the completion action and the popup, buffered up to 1024. The
  // receive end is handed to the popup content.
  val (completionSendChannel, completionReceiveChannel) = remember { channels<PathCompletionCommand>(1024) }

  // Seeded from the entity's path text per dialogData. Later path changes reach it only through
  // ComboboxPathSync.
  val textInputDataState: StateCell<TextInputData> = state(dialogData) {
    createTextInputData(dialogData.pathText(), maxLines = 1L)
  }

  val pluginScope = LocalPluginScope.current
  _lambda {
    val pathText = dialogData.pathText()
    // Re-syncs the input each time the entity's path text changes, and not on every recomposition.
    sideEffect(pathText) {
      ComboboxPathSync(pathText, textInputDataState, pluginScope, dialogData)()
    }
  }

  val completionState = state<PathCompletionResult?> { null }

  val actionContextCollector = remember { ActionContextCollector() }
  // The popup counts as shown exactly when a completion result exists. Setting shown to false
  // clears the result; setting it to true keeps the result unchanged.
  val shown = completionState.lens(
    get = { it != null },
    set = { if (it) this else null },
  )
  withModifier(
    modifier
      .onFocusLost {
        // Read without subscribing, so focus handling does not trigger recomposition. The popup is
        // closed through an action marked as reactivity-initiated, and only if it is open.
        if (shown.readNonReactive()) {
          performAction(
            actionContextCollector.collectActionContext()
              .put(CommonDataKeys.initiator, Initiator.Reactivity),
            CommonTrigger.ClosePopup
          )
        }
        // After focus leaves, the text is reset from the entity and the validation error is
        // cleared asynchronously. Whatever was typed but not applied is discarded.
        textInputDataState.update(ComboboxDialogTextInput(dialogData))
        pluginScope.changeAsync(ComboboxClearValidationError(dialogData))
      }
      .actionContextCollector(actionContextCollector)
      .contextActions(
        buildAction(FileDialogActionIds.Open.id, "Path Completion") {
          // Both the normal and the smart completion shortcuts send the same completion request
          // through the channel.
          shortcut(CommonTrigger.Completion)
          shortcut(CommonTrigger.SmartCompletion)
          callback(
            ComboboxRequestCompletion(
              completionSendChannel, textInputDataState
            )
          )
        }
      )
  ) {
    val policy = PopupFocusPolicy.CloseOnUnfocus
    val constraints = PopupConstraints.ParentWidth
    // The popup is non-focusable, closes on unfocus and matches the input's width. Dismissal is
    // handled by ComboboxCompletionPopup.
    withCloseablePopup(
      shown,
      dismiss = { ComboboxCompletionPopup(dialogData, completionSendChannel, completionState) },
      focusable = false, policy = policy, constraints = constraints,
    ) {
      ComboboxPopupContent(
        textInputDataState, completionSendChannel, dialogData,
        completionState, completionReceiveChannel
      )(this)
    }
  }
}

@Composable
internal fun NoriaContext.pathCompletionPopup(
  dialogData: FileDialogEntity,
  completionSendChannel: SendChannel<PathCompletionCommand>,
  completionResultState: StateCell<PathCompletionResult?>,
) {
  // Renders nothing while there is no completion result.
  val completionResult = completionResultState.read() ?: return
  val pluginScope = LocalPluginScope.current

  // Rebuilt for each new completion result, so selection resets. The first item is preselected
  // only when the result asks for it.
  val listModel = scope(completionResult) {
    listModel(
      items = completionResult.items,
      options = ListViewOptions(
        selectFirstElementByDefault = completionResult.selectFirstItem,
        speedSearch = false,
        cellSpacing = defaultListItemSpacing()
      ),
      listAction = pathCompletionListAction(pluginScope, dialogData, completionResultState, completionSendChannel),
      renderItem = pathCompletionListFormat(dialogData)
    )
  }

  // At most five rows are visible without scrolling
  val popupMaxHeight = defaultListCellHeight * 5

  // Inside the list, Apply Path Completion replaces the outer context actions. Other dialog
  // shortcuts do not fire while the list has focus.
  listView(listModel, Modifier.heightIn(max = popupMaxHeight)
             .padding(top = 4.dp).then(defaultPopupModifier)
             .overrideContextActions(
               buildAction(
                 FileDialogActionIds.CompletePath.id, "Apply Path Completion",
                 PathCompletionPopup(listModel)
               )
             ),
           focusable = true)
}

/**
 * Prefers the target entry over the current directory. Returns an empty string when the entity is
 * gone, when neither exists, or when the chosen entry was deleted. For example, with no target, a
 * "/" separator and a joined path of "/home/u", the result is "/home/u/".
 */
internal fun FileDialogEntity.pathText(): String {
  if (!exists()) return ""
  val currentTarget: FSEntry? = targetEntry ?: currentDirectory(this)
  val pathText = currentTarget
    ?.takeIf { it.exists() }
    ?.fileAddress()
    ?.path
    ?.joinToString()
  // When a target entry is set, its path is returned as is, with no separator added.
  return when {
    pathText == null -> ""
    // A directory path gets a trailing separator
    targetEntry == null && !pathText.endsWithValidSeparator(history.fs.os) -> pathText + history.fs.os.separator
    else -> pathText
  }
}

/**
 * On Windows, a trailing '/' also counts as a separator; elsewhere only the OS separator counts.
 * So "C:/dir/" passes on Windows.
 */
internal fun String.endsWithValidSeparator(os: Os): Boolean =
  endsWith(os.separator) || (os.isWindows && endsWith('/'))

fun ContributionScope.registerFileDialogActionIds() {
  // Publishes fileDialogActionIdsReport through reportedActions.
  reportedActions(fileDialogActionIdsReport)
}
