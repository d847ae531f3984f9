/*
 * A row in the workspace file tree wrapping one FSEntry. When the root combines folders, a chain
 * of nested single-child directories shows as one row. Expand, confirm, select, rename,
 * validation, the tooltip and the children all act on deepestEntry, the last entry of that chain.
 * render builds a FileCell whose text colour and right-side content come from either hidden-file
 * attributes or VCS status plus extender results loaded asynchronously. It adds inline removing,
 * loading or IO-error content depending on the entry's database state.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.CachedQuery
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.cachedQuery
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists

import fleet.api.FileAddress
import fleet.api.errorOrNull
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.ItemCellColors
import fleet.compose.theme.components.ItemOpts
import fleet.compose.theme.components.tinyGhostButtonStyle
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.getVcsStatus
import fleet.frontend.statusColor
import fleet.frontend.statusIcon
import fleet.frontend.statusTooltip
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.FSFile
import fleet.frontend.filetree.fsentry.internal.FSRoot
import fleet.frontend.filetree.fsentry.internal.expandable
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.filetree.fsentry.internal.shouldFetch
import fleet.frontend.fsd.TooltipData
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.navigate
import fleet.frontend.util.ValidationError
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope

import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.defaultTreeItemEndPadding

data class FileWorkspaceTreeItemImpl(override val entry: FSEntry,
                                     override val parent: WorkspaceTreeItem?,
                                     override val root: WorkspaceTreeRoot) : FileWorkspaceTreeItem {
  /**
   * Any non-directory is writable. A directory is writable only when no FSRoot entity points at it
   * through directoryAttr, so a directory that is itself a root cannot be written.
   */
  override val writable = entry !is FSDirectory || entity(FSRoot.directoryAttr, entry) == null

  /**
   * Evaluated once at construction through the expandable getter below, so later changes to the
   * entry are not reflected here.
   */
  override val allowCreateChild = expandable

  /**
   * Looked up again on every access rather than stored.
   */
  private val scope: PluginScope
    get() = findPluginScope(FilesTreePlugin)

  override val key: Any
    get() = workspaceTreeItemEntryKey(entry)
  /**
   * The names of the combined chain joined with "/". For example, the chain a, b, c gives "a/b/c",
   * and a single entry gives just its own name.
   */
  override val name: String
    get() = combinedEntries().joinToString("/", transform = { it.name })
  /**
   * The returned lambda resolves deepestEntry each time it is invoked. It passes null to
   * tooltipData once that entry no longer exists.
   */
  override val tooltip: () -> TooltipData?
    get() = {
      deepestEntry.let { deepestEntry ->
        tooltipData(deepestEntry.takeIf { it.exists() })
      }
    }

  override val expandable: Boolean
    get() = entry.expandable
  /**
   * The query key is CachedChildren(this), and both are data classes, so equal items share one
   * cached result.
   */
  override val children: List<WorkspaceTreeItem>
    get() = cachedQuery(CachedChildren(this))

  // Chains nested single-child directories into one item when folders are combined.
  override fun combinedEntries(): List<FSEntry> {
    return if (!root.combineFolders) {
      listOf(entry)
    }
    else {
      // The sequence starts at entry and stops at the first null step. A step is null when the
      // current entry is not a directory, no longer exists, has a pending new-file child in this
      // root, or its singleChild is not an FSDirectory. If a's singleChild is directory b and b's
      // singleChild is a file, the result is [a, b].
      generateSequence(entry) { subEntry ->
        if (subEntry is FSDirectory && subEntry.exists()) {
          if (!hasNewFileItemChild(subEntry)) {
            subEntry.singleChild as? FSDirectory
          }
          else null
        }
        else null
      }.toList()
    }
  }

  private fun hasNewFileItemChild(fsEntry: FSDirectory): Boolean {
    // Only pending new-file entities belonging to this same tree root count. Entries created under
    // another root showing the same directory do not break the chain.
    return entities(NewFileInTreeEntity.parentAttr, fsEntry).any { it.root == root }
  }

  override fun fileAddress(): FileAddress? {
    // Returns null when the deepest entry has been deleted.
    return deepestEntry.takeIf { it.exists() }?.fileAddress()
  }

  override val deepestEntry: FSEntry
    get() = combinedEntries().lastOrNull() ?: entry

  override fun expand(context: ActionContext) {
    // Only directories expand. The expansion runs as a saga in the plugin scope, tied to the
    // deepest entry rather than to the head of the chain.
    deepestEntry.let { deepestEntry ->
      if (deepestEntry is FSDirectory) {
        scope.saga(deepestEntry) {
          expandAction(deepestEntry, this@FileWorkspaceTreeItemImpl)
        }
      }
    }

  }

  override fun confirm(context: ActionContext) {
    deepestEntry.let { deepestEntry ->
      scope.saga(deepestEntry) {
        confirmAction(context, deepestEntry, this@FileWorkspaceTreeItemImpl)
      }
    }
  }

  override suspend fun select(context: ActionContext) {
    deepestEntry.let { deepestEntry ->
      withEntities(deepestEntry) {
        selectEntry(context, deepestEntry)
      }
    }
  }

  internal suspend fun navigate(entry: FSFile, showOpts: ShowOpts) {
    // A deleted file is skipped silently, with no navigation.
    if (entry.exists()) {
      navigate(entry.fileAddress(), showOpts = showOpts)
    }
  }

  /**
   * The rename target is the deepest entry. The row head, root and parent are passed alongside it.
   */
  override suspend fun rename(newName: String): ValidationError? = deepestEntry.let { deepestEntry ->
    rename(deepestEntry, entry, root, parent, newName, false)
  }

  override fun cancelRename(newName: String?, performRename: Boolean) =
    cancelRename(performRename, newName, deepestEntry, entry, scope)

  override fun validateName(newName: String): ValidationError? {
    val deepestEntry = this.deepestEntry
    // Validation is told whether the target is a directory, using the same deepest entry that
    // rename acts on.
    return validateName(deepestEntry, entry, newName, deepestEntry is FSDirectory)
  }

  @Composable
  override fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts) {
    // This is null when the entry was deleted. The highlighting and content branches below all
    // handle null.
    val deepestEntry = this@FileWorkspaceTreeItemImpl.deepestEntry.takeIfExists()
    val (cellHighlightingKey, rightContentDataList) = cellHighlightingAndRightContent(deepestEntry)
    // This is true only for a directory whose last fetch finished with a failure; a pending or
    // successful fetch gives false.
    val couldNotAccess = deepestEntry is FSDirectory && deepestEntry.fetchResult?.isFailure == true
    val cellColors: @Composable NoriaContext.(ItemOpts) -> ItemCellColors = { colorsOpts ->
      val baseColors = cellColors(couldNotAccess, null)(colorsOpts)
      if (!colorsOpts.selectedFocused && cellHighlightingKey != null) {
        baseColors.copy(text = theme[cellHighlightingKey])
      }
      else {
        baseColors
      }
    }
    val renderContent: @Composable RowScope.(ItemCellColors) -> Unit = { colors ->
      if (root.showRootsStatus) {
        // The status tail gets the address of every chain entry that still exists, not only the
        // deepest one.
        val paths = combinedEntries().mapNotNull { filesTreeItem -> filesTreeItem.takeIfExists()?.fileAddress() }.toList()
        RootStatusTail(paths, tinyGhostButtonStyle())
      }
      deepestEntry?.let { entry ->
        entity(DeletingFileInTreeEntity.fsEntryAttr, entry)?.let { deletingEntity ->
          val deleteText = when (entry) {
            is FSDirectory -> "Removing folder\u2026"
            else -> "Removing file\u2026"
          }
          Row(verticalAlignment = Alignment.CenterVertically) {
            FileCellRemovingContent(colors, deleteText, deletingEntity)
          }
        } ?: run {
          when (entry) {
            is FSDirectory -> {
              val fetchResult = entry.fetchResult
              // With no fetch result, a loading row appears only if shouldFetch allows it. With a
              // result, a row appears only when it holds an IO error, so a successful fetch adds
              // nothing.
              if (fetchResult == null && shouldFetch(entry)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                  LoadingRowContent(colors)(this)
                }
              }
              else if (fetchResult != null) {
                errorOrNull(fetchResult)?.let { ioError ->
                  Row(verticalAlignment = Alignment.CenterVertically) {
                    RowContent(colors, ioError, entry)
                  }
                }
              }
            }
            else -> Unit
          }
        }
      }
    }
    FileCell(
      treePath = treePath,
      treeItem = this@FileWorkspaceTreeItemImpl,
      treeItemOpts = treeItemOpts,
      cellColors = cellColors,
      renderContent = renderContent,
      renderRightContent = rightContentDataList?.takeIf { it.isNotEmpty() }?.let { rightContentDataList: List<RightContentData> ->
        @Composable { context: NoriaContext ->
          context.RightContent(rightContentDataList, cellColors = cellColors, treeItemOpts = treeItemOpts)
        }
      }
    )
  }

  @Composable
  private fun NoriaContext.RightContent(rightContentDataList: List<RightContentData>, cellColors: @Composable NoriaContext.(ItemOpts) -> ItemCellColors, treeItemOpts: TreeItemOpts) {
    val adjustedOpts = treeItemOpts
    val fill = cellColors(adjustedOpts).fill
    Row(
      modifier = Modifier
        .background(fill.compositeOver(theme[ThemeKeys.islandBackground]))
        .padding(end = defaultTreeItemEndPadding()),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
      RightContentContent(rightContentDataList)
    }
  }

  @Composable
  private fun NoriaContext.cellHighlightingAndRightContent(deepestEntry: FSEntry?): Pair<ThemeKey<Color>?, List<RightContentData>?> {
    // In FILE_ATTRIBUTES mode, the text turns tertiary if any existing entry in the chain is
    // hidden. VCS status and extenders are not consulted, and there is never right content.
    if (root.cellHighlighting == WorkspaceTreeCellHighlighting.FILE_ATTRIBUTES) {
      val isAnyHidden = combinedEntries().any { entry ->
        when {
          entry.exists() -> entry.hidden
          else -> false
        }
      }
      return Pair(ThemeKeys.textTertiary.takeIf { isAnyHidden }, null)
    }
    else {
      return when (deepestEntry) {
        // A deleted entry gets neither highlighting nor right content.
        null -> Pair(null, null)
        else -> {
          val fileAddress = deepestEntry.fileAddress()

          val vcsStatus = getVcsStatus(fileAddress)
          val cellHighlightingKey: ThemeKey<Color>? = vcsStatus?.let {
            statusColor(it)
          }
          val vcsContentData = vcsStatus?.let { status -> statusIcon(status)?.let { RightContentData.Icon(it, statusTooltip(status)) } }

          // The extender result survives recomposition. It starts as null, so until the effect
          // finishes only the VCS icon, if any, is shown.
          val rightContentData = remember {
            mutableStateOf<List<RightContentData>?>(null)
          }
          val cellHighlightEffects = FilesTreeCellExtenderEntity.all()
          // The effect relaunches whenever the collection of extender entities changes, and its
          // result replaces the remembered list.
          LaunchedEffect(cellHighlightEffects) {
            val changeRootTreesContentResult = performChangeRootTreesCellHighlighting(deepestEntry, fileAddress, cellHighlightEffects)
            rightContentData.value = changeRootTreesContentResult
          }
          val extraContentData = rightContentData.value
          // When both are present, the extender content comes first and the VCS icon is appended
          // last. For example, extra [X] with VCS icon V gives [X, V].
          when {
            vcsContentData == null && extraContentData == null -> Pair(cellHighlightingKey, null)
            vcsContentData != null && extraContentData == null -> Pair(cellHighlightingKey, listOf(vcsContentData))
            vcsContentData == null -> Pair(cellHighlightingKey, extraContentData)
            else -> Pair(cellHighlightingKey, extraContentData!! + vcsContentData)
          }
        }
      }
    }
  }

  private data class CachedChildren(val item: FileWorkspaceTreeItemImpl) : CachedQuery<List<WorkspaceTreeItem>> {
    override fun DbContext<Q>.query(): List<WorkspaceTreeItem> {
      // Children come from the deepest entry, so a combined row "a/b" lists b's contents. Hidden
      // files are filtered according to the root's setting.
      return workspaceItemsChildren(item.deepestEntry, item, item.root, item.root.showHiddenFiles)
    }
  }
}
