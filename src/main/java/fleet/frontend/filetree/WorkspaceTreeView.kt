/*
 * Registers the file tree tool as a view type with a default left-panel position, jump and new
 * actions, and two click-mode settings. Opening the view creates a fresh WorkspaceTreeTabEntity,
 * then hands that same entity to the renderer, the navigation handler and, when a file address was
 * given, a background reveal. Both the initial location and later navigations go through
 * revealLocation, so a file address is handled the same way either way. The two settings share one
 * value-to-label map for their option names and dropdowns.
 */
package fleet.frontend.filetree

import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.SharedLayoutId
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.publishSharedLayoutWithTheSameUID
import fleet.frontend.navigation.Navigation
import fleet.frontend.navigation.ViewNavigationPolicy
import fleet.frontend.navigation.setupToolClosingPolicy
import fleet.frontend.navigation.viewType
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.settings
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.withEntities
import fleet.navigation.frontend.api.WorkspaceTreeLocation
import fleet.navigation.frontend.api.workspaceTreeViewTypeId
import fleet.plugins.misc.frontend.settings.dropDownListWithCustomMapping
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun ContributionScope.workspaceTreeViewExt() {
    worker {
        publishSharedLayoutWithTheSameUID(WorkspaceTreeTabEntity)
    }
    viewType(workspaceTreeViewTypeId, WorkspaceTreeLocation.serializer()) {
        displayName = "Files"
        icon = IconKeys.folder
        defaultPosition = ToolPosition.LeftPanel
        navigationPolicy = ViewNavigationPolicy.NAVIGATE_IT_EXISTING_TAB_IN_ANY_TAB_GROUPS
        defaultLocation {
            defineJumpAction {
                trigger(WorkspaceTreeActionId.JumpToFilesTree.id)
            }
            defineNewAction {
                trigger(WorkspaceTreeActionId.NewFilesTree.id)
            }
            DefaultLocation {
                WorkspaceTreeLocation.None
            }
        }
        Open { initialLocation ->
            val entity = change { new(WorkspaceTreeTabEntity) }
            when (initialLocation) {
                is WorkspaceTreeLocation.FileAddress -> launch {
                    revealLocation(entity, initialLocation)
                }
                WorkspaceTreeLocation.None -> Unit
            }
            View(entity) {
                // The id is built from the entity class's toString, so every tab of this view type
                // gets the same shared layout id.
                sharedLayoutId = SharedLayoutId(WorkspaceTreeTabEntity::class.toString())

                saveSensitive = true

                navigationSupport { location ->
                    object : Navigation {
                        override suspend fun CoroutineScope.navigate() {
                            when (location) {
                                is WorkspaceTreeLocation.FileAddress -> revealLocation(entity, location)
                                WorkspaceTreeLocation.None -> Unit
                            }
                        }
                    }
                }
                // Always reports None, so the view never exposes which file it currently shows.
                currentLocation {
                    WorkspaceTreeLocation.None
                }
                setupToolClosingPolicy()
                Renderer {
                    workspaceView(entity)
                }
            }
        }
    }

    // Shared by both settings below, keyed by click-mode value and mapped to the label shown in
    // the dropdown.
    val clickModeMapping = mapOf(
        WorkspaceTreeSettingsKeys.ClickMode.singleClick to "Single click",
        WorkspaceTreeSettingsKeys.ClickMode.doubleClick to "Double click",
    )
    settings {
        setting(WorkspaceTreeSettingsKeys.toggleFolderMode) {
            ui {
                presentableName = "Expand folder on"
                group = SettingsGroups.files
                priority = 105
                optionsNames {
                    // optionsNames takes a map keyed by Any, so the typed map is cast; it is only
                    // read here.
                    @Suppress("UNCHECKED_CAST")
                    clickModeMapping as Map<Any, String>
                }
                renderer { lazyDocument, textMatcher, _ ->
                    dropDownListWithCustomMapping(WorkspaceTreeSettingsKeys.toggleFolderMode, lazyDocument, textMatcher, clickModeMapping)
                }
            }
        }
        setting(WorkspaceTreeSettingsKeys.openFileMode) {
            ui {
                presentableName = "Open file on"
                group = SettingsGroups.files
                priority = 110
                optionsNames {
                    @Suppress("UNCHECKED_CAST")
                    clickModeMapping as Map<Any, String>
                }
                renderer { lazyDocument, textMatcher, _ ->
                    dropDownListWithCustomMapping(WorkspaceTreeSettingsKeys.openFileMode, lazyDocument, textMatcher, clickModeMapping)
                }
            }
        }
    }
}

/**
 * Resolves the address to a tree entry and reveals it in the given tab; when resolution returns
 * null, only a debug message is logged and nothing is revealed.
 */
private suspend fun revealLocation(
    entity: WorkspaceTreeTabEntity,
    location: WorkspaceTreeLocation.FileAddress,
) {
    withEntities(entity) {
        val path = reifyFsEntryForRevealingInFilesTree(location.fileAddress)
        if (path != null) {
            // The resolved path is a separate entity, so it is wrapped in its own withEntities
            // before revealInFilesTree is called on it.
            withEntities(path) {
                path.revealInFilesTree(entity)
            }
        } else {
            KLoggers.logger(WorkspaceTreeTabEntity::class).debug { "reveal path in files tree failed" }
        }
    }
}
