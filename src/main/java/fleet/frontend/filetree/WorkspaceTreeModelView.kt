/*
 * Builds the workspace file tree for one tab. It creates a tree model over the given root, with
 * its state kept durably on the tab entity, and routes focus, selection and confirm events to
 * navigation. The model is then passed to following, the optional target effect, the background
 * effect and the view. When files keyboard navigation is set to Select, focused items go into a
 * state flow, and a job launched in the plugin scope drains that flow in batches to navigate.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.FilesKeyboardNavigation
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.LocalPluginScope
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.following.onTreeFollowed
import fleet.frontend.ui.reporting.Checkpoint
import fleet.frontend.ui.reporting.LaunchedOnFirstFrameFinished
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import noria.NoriaContext
import noria.getCurrent
import noria.model.ActionContext
import noria._lambda
import noria.remember
import noria.sideEffect
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeViewOptions
import noria.ui.components.tree.treeModel
import noria.ui.core.FadeOptions
import noria.ui.core.boundary

@Composable
internal fun NoriaContext.workspaceTree(
    root: TreeItem<WorkspaceTreeItem>,
    filesTreeOptions: FilesTreeOptions,
    workspaceRoots: Set<SharedWorkspaceRootEntity>,
    workspaceTreeTabEntity: WorkspaceTreeTabEntity
) {
    // Holds only the latest focused item, and a StateFlow emits nothing when the same value is set
    // again, so re-focusing one item does not queue a second navigation.
    val selectionFlow: MutableStateFlow<WorkspaceTreeItem?> = remember { MutableStateFlow(null) }
    val pluginScope = getCurrent(LocalPluginScope)
    // Single-click previews: mouse selections open at once, keyboard ones are published here.
    val previewSelectionFlow = remember { MutableStateFlow<Pair<List<TreeItem<WorkspaceTreeItem>>, ActionContext>?>(null) }

    // Caps both the batch the selection job gathers and the number of items the confirm handler
    // takes.
    val defaultItemsToNavigateLimit = 10

    if (queryFrontendSettings(FleetFrontendSettingsKeys.filesKeyboardNavigation) == FilesKeyboardNavigation.Select) {
        // Keyed on the tab entity: any earlier job stored on the entity is cancelled first, so
        // each tab has at most one selection job running.
        sideEffect(workspaceTreeTabEntity) {
            workspaceTreeTabEntity.selectionJob?.cancel()
            workspaceTreeTabEntity.selectionJob = pluginScope.launch {
                // Conflate keeps just the newest id while a navigation is still in progress, and
                // produceIn ties the channel to this job's scope.
                val selectionChannel = selectionFlow
                    .filterNotNull()
                    .map { it.id }
                    .conflate()
                    .produceIn(this)

                try {
                    while (!selectionChannel.isClosedForReceive) {
                        // Waits for one id, then up to nine more rounds of at most 100 ms each,
                        // always inserting at the front. Ids A, B and C arriving quickly give the
                        // list [C, B, A].
                        val itemsToNavigate = mutableListOf(
                            selectionChannel.receive()
                        )
                        repeat(defaultItemsToNavigateLimit - 1) {
                            withTimeoutOrNull(100) {
                                // If the channel is closed, getOrThrow throws, which ends the loop
                                // and the job.
                                itemsToNavigate.add(0, selectionChannel.receiveCatching().getOrThrow())
                            }
                        }

                        // Tries the newest id first and stops at the first navigation that
                        // succeeds. Older ids are used only as fallbacks.
                        val item = itemsToNavigate.find { performItemNavigation(it, keepFocus = true, unpin = false) }
                        if (item == null) {
                            itemsToNavigate.forEach {
                                println("failed to navigate to item: $it")
                            }
                        }
                    }
                } finally {
                    // Cancelling the channel also stops the upstream flow collection that
                    // produceIn started.
                    selectionChannel.cancel()
                }
            }
        }
    }

    // While an item is being renamed, the up and down keys do not move the selection, and Escape
    // returns focus to the tree.
    val renamingMode = workspaceTreeTabEntity.renamingItem != null

    val workspaceTreeModel = treeModel(
        root,
        TreeViewOptions(
            autoToggleFolderOnSelect = queryFrontendSettings(WorkspaceTreeSettingsKeys.toggleFolderMode) == WorkspaceTreeSettingsKeys.ClickMode.singleClick,
            focusSelfOnEscapePress = queryFrontendSettings(FleetFrontendSettingsKeys.filesKeyboardNavigation) == FilesKeyboardNavigation.Select || renamingMode,
            focusSelfWhenSelectedItemChanged = false,
            goToPrevItemOnUpKey = !renamingMode,
            goToNextItemOnDownKey = !renamingMode,
            speedSearchOptions = SpeedSearchOptions.Default(),
            updateSelectionOnFocused = true,
            boundaryFadeOptions = FadeOptions(
                fadeColor = theme[ThemeKeys.islandBackground],
                padding = PaddingValues(top = 12.dp),
            ),
            itemSpacing = defaultListItemSpacing()
        ),
        durableState(workspaceTreeTabEntity, "workspace tree state") {
            WorkspaceTreeStateInit()
        },
        { item, _ -> item == root },
        { item, focused ->
            if (focused) {
                // A focused change only records the item here. Navigation then happens only if the
                // Select job above is running.
                selectionFlow.value = item.item
            } else {
                // A selection made while the tree is not focused navigates at once and unpins,
                // without keeping focus in the tree.
                pluginScope.launch {
                    performItemNavigation(item.item.id, keepFocus = false, unpin = true)
                }
            }
        },
        onSelect = WorkspaceTreeSelectionHandler(pluginScope, previewSelectionFlow),
        // Enter / double click (single click per the open mode) confirms at most the limit of items.
        onConfirm = WorkspaceTreeConfirmHandler(defaultItemsToNavigateLimit),
    )

    // Only file items map to an address. Any other item yields null.
    onTreeFollowed(WorkspaceTreeKey, workspaceTreeModel) {
        val item = it.item
        (item as? FileWorkspaceTreeItem)?.fileAddress()
    }

    onFollowingWorkspaceTree(
        workspaceTreeModel = workspaceTreeModel,
        workspaceTreeTabEntity = workspaceTreeTabEntity,
    )


    if (queryFrontendSettings(WorkspaceTreeSettingsKeys.selectOpenedFile)) {
        _lambda {
            WorkspaceTreeTargetEffect(
                workspaceTreeTabEntity = workspaceTreeTabEntity
            )(this)
        }
    }

    _lambda {
        WorkspaceTreeBackgroundEffect(
            workspaceTreeTabEntity = workspaceTreeTabEntity,
            workspaceTreeModel = workspaceTreeModel,
            pluginScope = pluginScope
        )(this)
    }

    boundary {
        WorkspaceTreeViewLambda(
            workspaceTreeModel = workspaceTreeModel,
            workspaceTreeTabEntity = workspaceTreeTabEntity,
            filesTreeOptions = filesTreeOptions
        )(this)
    }

    // With no workspace roots, the first-frame checkpoint is never reported.
    if (workspaceRoots.isNotEmpty()) {
        LaunchedOnFirstFrameFinished(Checkpoint.FILE_TREE_RENDERED)
    }
}
