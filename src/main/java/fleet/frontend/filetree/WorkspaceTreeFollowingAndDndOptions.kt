/*
 * Connects the workspace tree to following and to drag-and-drop. Two handlers apply a followed
 * session's expanded folders and cursor to the local tree model, and they are ignored while an
 * item is being renamed. A separate function works out which drop positions each row offers. It
 * decides from the target folder and the dragged items in the drag data, and from where the row
 * sits under that folder.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import fleet.api.FileAddress
import fleet.frontend.localPluginScope
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.frontend.ui.following.TreeFollowingCursor
import fleet.frontend.ui.following.TreeFollowingExpansions
import fleet.frontend.ui.following.onFollowingImpl
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.openmap.BoundedOpenMap
import fleet.util.serialization.defaultJson
import kotlinx.serialization.json.JsonElement
import noria.NoriaContext
import noria.getCurrent
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.TreeModel
import noria.ui.input.pointer.DragAndDropTransferState

@Composable
internal fun NoriaContext.onFollowingWorkspaceTree(
  workspaceTreeModel: TreeModel<WorkspaceTreeItem>,
  workspaceTreeTabEntity: WorkspaceTreeTabEntity
) {
  val deserializer: (JsonElement) -> FileAddress? = { defaultJson.decodeFromJsonElement(FileAddress.serializer(), it) }

  val pluginScope: PluginScope = getCurrent(localPluginScope)

  onFollowingImpl(WorkspaceTreeKey.expansionsKey,
                  { defaultJson.decodeFromJsonElement(TreeFollowingExpansions.serializer(), it) }) { treeFollowingExpansions ->
    if (workspaceTreeTabEntity.renamingItem == null) {
      val expansions = treeFollowingExpansions.expansions
        .mapNotNull { deserializer(it) }

      val treeRootItem = workspaceTreeModel.root

      // Keyed on the decoded address list and the tree root, so the effect restarts, and cancels
      // its previous run, when either changes.
      LaunchedEffect(expansions, treeRootItem) {
        onFollowingWorkspaceTreeEffect(pluginScope = pluginScope,
                                       openDirectories = expansions,
                                       workspaceTreeModel = workspaceTreeModel,
                                       treeRootItem = treeRootItem)
      }
    }
  }
  onFollowingImpl(WorkspaceTreeKey.cursorKey,
                  { defaultJson.decodeFromJsonElement(TreeFollowingCursor.serializer(), it) }) { treeFollowingCursor ->
    if (workspaceTreeTabEntity.renamingItem == null) {
      val openEntity = treeFollowingCursor.cursor
        ?.let { deserializer(it) }

      val treeRootItem = workspaceTreeModel.root

      if (openEntity != null) {
        // A known entry is expanded to and selected at once. If expandCommand yields null, nothing
        // is selected.
        val openEntityFsEntry = entryByFileAddress(openEntity)
        when {
          openEntityFsEntry != null -> {
            expandCommand(treeRootItem, openEntityFsEntry)
              ?.let { workspaceTreeModel.select(it) }
          }
          else -> {
            // the entry is not known yet, so resolve it asynchronously
            pluginScope.saga(workspaceTreeTabEntity) {
              onFollowingWorkspaceTreeSaga(treeRootItem, openEntity, workspaceTreeModel)
            }
          }
        }
      }
    }
  }
}

/**
 * Walks the parent chain starting at the item itself, so an ExternalLibrariesTreeItem counts as
 * being under itself.
 */
private fun WorkspaceTreeItem.isUnderExternalLibraries(): Boolean =
  generateSequence(this) { item -> item.parent }.any { it is ExternalLibrariesTreeItem }

/**
 * With no target folder in the drag data, no row accepts drops. A row that is itself being dragged
 * only accepts sibling drops. Any other row gets options only when it lies in the target folder's
 * subtree and at least one dragged item has a different parent. So a drag whose items already all
 * sit in the target offers nothing.
 */
internal fun itemDnDOptions(
  workspaceItem: WorkspaceTreeItem,
  treeItemOpts: TreeItemOpts,
  dragData: BoundedOpenMap<DragAndDropTransferState, Any>,
): ItemDnDOptions {
  val dropTargetFolder = dragData[DndTargetFolderKey]
                         ?: return ItemDnDOptions.none

  val dragSource = dragData[DndDraggedFilesKey]?.let { it as List<WorkspaceTreeItem> }

  return when {
    dropTargetFolder.isUnderExternalLibraries() -> {
      ItemDnDOptions.none
    }
    dragSource?.contains(workspaceItem) == true -> {
      ItemDnDOptions(dropAsSibling = true)
    }
    dragSource?.any { (it as FileWorkspaceTreeItem).parent != dropTargetFolder } == true
    && workspaceItem.isInSubtreeOf(dropTargetFolder) -> {
      // dropAbove is false on the target folder's own row, or on its delegate's row for a combined
      // folder.
      ItemDnDOptions(
        dropIn = !workspaceItem.isUnderExternalLibraries(),
        dropInBottom = dropTargetFolder is WorkspaceRootTreeItem
                       && !workspaceItem.isUnderExternalLibraries(),
        dropAbove = workspaceItem != (
          if (dropTargetFolder is CombinedFolderWorkspaceTreeItem) dropTargetFolder.delegate else dropTargetFolder),
        // no drop below the last visible row of the target folder
        dropBelow = if (workspaceItem == dropTargetFolder) {
          // On the target row itself, dropping below is offered only when the folder is expanded
          // and has children.
          treeItemOpts.isExpanded && dropTargetFolder.children.isNotEmpty()
        } else {
          // Elsewhere, dropBelow is false only on the folder's last row, looked up one level deep.
          // For children a and b, where b is expandable and holds c and d, only d is excluded. An
          // expandable b with no children is excluded itself.
          workspaceItem != (dropTargetFolder.children.lastOrNull().let {
            if (it != null && it.expandable) {
              it.children.let { children -> if (children.isEmpty()) it else children.lastOrNull() }
            } else {
              it
            }
          })
        }
      )
    }
    else -> {
      ItemDnDOptions.none
    }
  }
}
