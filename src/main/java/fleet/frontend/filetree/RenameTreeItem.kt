/*
 * Renders an inline editor for renaming a workspace tree item, seeded with the item's current name
 * and revalidated on every edit. Validation results go into an error state that switches the input
 * style and feeds an error popup. Enter starts a saga that renames the item. Escape, the
 * Undo-triggered cancel action and destruction of the cell each end in stopRenaming on the item's
 * root, run inside changeAsync. Two small helpers map filesystem entries to item keys and
 * workspace items to context files.
 */
package fleet.frontend.filetree

import andel.editor.mutate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.Icon
import fleet.frontend.LocalPluginScope
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.FSFile
import fleet.frontend.fsd.fileIcon
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.ContextFileType
import fleet.frontend.ui.components.validationErrorPopup
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.onDestroy
import noria.readNonReactive
import noria.state
import noria.model.Action
import noria.model.ActionPresentation
import noria.model.ActionTag
import noria.model.CommonTrigger
import noria.model.components.TreePath
import noria.model.sagaAction
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.TreeCellInnerErrorTextInputStyle
import noria.ui.components.TreeCellInnerTextInputStyle
import noria.ui.components.createTextInputData
import noria.ui.components.textInputModel
import noria.ui.components.tree.TreeItemDecoration
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.defaultTreeItemHeight
import noria.ui.components.tree.defaultTreeItemStartPadding
import noria.ui.core.contextActions

val FILES_TREE_CHANGE_ACTION_TAG: ActionTag =
  ActionTag.partition("frontend", noria = true)

@Composable
internal fun NoriaContext.RenameTreeItem(
  treePath: TreePath,
  item: WorkspaceTreeItem,
  metadata: TreeItemOpts,
) {
  val pluginScope = LocalPluginScope.current
  // Null means the current text passed validation; Enter checks this before renaming.
  val errorState = state<ValidationError?> { null }
  val textInput =
    textInputModel(
      state {
        val default = createTextInputData(item.name, true)
        // lastIndexOf yields -1 when there is no dot and 0 for a leading dot, so the range 1..MAX
        // skips both and keeps the default selection. For "main.kt" the index is 4, which selects
        // "main".
        when (val extensionPointIndex = item.name.lastIndexOf('.').toLong()) {
          in 1..Long.MAX_VALUE -> {
            // Expandable items such as directories keep the default selection even when their
            // names contain a dot.
            if (!item.expandable) {
              default.copy(
                editor = default.editor.mutate {
                  // Preselect the name without its extension
                  selectRange(0L, extensionPointIndex)
                }
              )
            } else default
          }
          else -> default
        }
      },
      onValueChange = { newInput: String ->
        errorState.update { item.validateName(newInput) }
      },
      onEscape = {
        item.cancelRename(null, false)
        pluginScope.changeAsync {
          with(item.root) { stopRenaming(item) }
        }
      },
      onEnter = { newFileName: String ->
        when {
          // A non-empty name that still has a validation error is ignored, so the rename only runs
          // for text that validated cleanly.
          newFileName.isNotEmpty() && errorState.read() == null -> {
            pluginScope.saga {
              // rename returns an error or null; an error is shown in the popup and the editor
              // stays open.
              item.rename(newFileName)?.let { error -> errorState.update { error } }
            }
          }
          // Validation runs again for empty input, so pressing Enter on an empty field shows its
          // error.
          newFileName.isEmpty() -> {
            errorState.update { item.validateName(newFileName) }
          }
        }
      }
    )
  TreeItemDecoration(
    treePath,
    metadata.copy(isEditing = true),
    { ctx, opts -> ctx.fileItemCellColors(opts) },
    Modifier
      .padding(start = defaultTreeItemStartPadding())
      .height(defaultTreeItemHeight())
      .contextActions(
        Action(
          WorkspaceTreeActionIds.CancelRename.id,
          presentation = ActionPresentation("Cancel Rename"),
          triggers = setOf(CommonTrigger.Undo),
          perform = sagaAction {
            // performRename = false drops the typed text, unlike the onDestroy path, which commits
            // it.
            cancelRename(pluginScope, item, textInput, performRename = false)
          }
        )
      )
  ) { _, _, _ ->
    if (!metadata.isToggleable) {
      // The icon follows the typed text, so changing the extension changes the icon while editing.
      Icon(fileIcon(textInput.state.read().content, null))
      Spacer(Modifier.width(4.dp))
    }

    // Leaving the tree item commits the entered name
    onDestroy {
      cancelRename(
        pluginScope,
        item,
        textInput,
        performRename = true
      )
    }
    // The error style is chosen whenever a validation error is pending.
    val innerStyle = if (errorState.read() == null) {
      TreeCellInnerTextInputStyle()
    }
    else {
      TreeCellInnerErrorTextInputStyle()
    }
    Box(
      Modifier.weight(1.0f).fillMaxHeight().validationErrorPopup(
        errorState.read()?.message,
        Modifier.padding(top = 2.dp).widthIn(max = 200.dp)
      ),
      propagateMinConstraints = true
    ) {
      TextInput(textInput, style = innerStyle)
    }
  }
}

/**
 * Does nothing when renamingItem finds no item being renamed. Otherwise it passes the typed name
 * and the commit flag to the item, then tells the root to stop renaming.
 */
private fun cancelRename(
  pluginScope: PluginScope,
  workspaceItem: WorkspaceTreeItem,
  textInputModel: TextInputModel,
  performRename: Boolean
) {
  pluginScope.changeAsync {
    val renamingItem = renamingItem(workspaceItem)
    if (renamingItem != null) {
      val root = workspaceItem.root
      // readNonReactive takes the latest text without subscribing this change block to the input
      // state.
      val newName = textInputModel.state.readNonReactive().content
      renamingItem.cancelRename(newName, performRename)
      with(root) { stopRenaming(renamingItem) }
    }
  }
}

/**
 * The key is built only from the entry's eid, so entries with the same eid get equal keys.
 */
internal fun workspaceTreeItemEntryKey(
  fsEntry: FSEntry,
): FileWorkspaceItemKey =
  FileWorkspaceItemKey(fsEntry.eid)

/**
 * Returns null for items that are not file items or that have no file address. Entries that are
 * neither a directory nor a file are typed Unknown.
 */
internal fun WorkspaceTreeItem.contextFile(): ContextFile? =
  if (this is FileWorkspaceTreeItem) {
    fileAddress()?.let { f ->
      ContextFile(f, when (entry) {
        is FSDirectory -> ContextFileType.Directory
        is FSFile -> ContextFileType.File
        else -> ContextFileType.Unknown
      })
    }
  } else null
