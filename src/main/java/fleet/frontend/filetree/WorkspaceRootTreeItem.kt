/*
 * Represents one workspace root directory as a top-level node of the workspace file tree. Each
 * access looks up the root's directory entry again from its file address. Whether the root is
 * reachable depends on its host filesystem provider being available. Children come from a cached
 * database query that yields nothing when the root is unreachable or missing, and otherwise yields
 * the directory's items plus an external-libraries node. Expanding, confirming or selecting the
 * node schedules fetching of the directory with the root's fetch request, and rendering shows the
 * name with a status tail, or a Disconnected or Not found label and a Remove link.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.CachedQuery
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.cachedQuery
import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.available
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildStringWithMatcher
import fleet.compose.theme.components.ghostButtonStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.frontend.filetree.fsentry.internal.expandable
import fleet.frontend.filetree.fsentry.internal.scheduleFetching
import fleet.frontend.fsd.TooltipData
import fleet.frontend.fsd.tooltipData
import fleet.frontend.layout.WindowEntity
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.frontend.util.ValidationError
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.withEntities

import kotlinx.coroutines.launch

import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.Link
import noria.ui.components.tree.TreeItemDecoration
import noria.ui.components.tree.TreeItemOpts
import noria.ui.components.tree.defaultTreeItemEndPadding
import noria.ui.components.tree.defaultTreeItemStartPadding
import noria.ui.core.markTestSubtree
import noria.ui.core.testData
import noria.ui.withModifier

data class WorkspaceRootTreeItem(
  override val name: String,
  val fileAddress: FileAddress,
  val pluginScope: PluginScope,
  override val parent: WorkspaceTreeItem?,
  override val root: WorkspaceTreeRoot
) : FileWorkspaceTreeItem {
  /**
   * Computed once, when the item is constructed; it is false when no directory entry exists at
   * that moment.
   */
  override val expandable: Boolean = fsEntry()?.expandable ?: false
  /**
   * Starts false, and only this class can change it.
   */
  override var writable = false
    private set
  /**
   * Fixed at construction, like expandable, so a root that was missing when built never offers
   * child creation.
   */
  override val allowCreateChild: Boolean = expandable

  override val key: Any
    get() = fileAddress

  /**
   * The lambda reads current state each time it is invoked. Disconnection is checked first, so an
   * unreachable root whose entry is also missing reports the disconnect message.
   */
  override val tooltip: () -> TooltipData?
    get() = {
      if (!accessible) {
        tooltipData(fileAddress).copy(errorMessageHeader = "The folder's file system was disconnected ")
      }
      else if (fsEntry() == null) {
        tooltipData(fileAddress).copy(errorMessageHeader = "The folder was deleted from ")
      }
      else {
        tooltipData(fileAddress)
      }
    }


  // Children are empty while the root's file system is unavailable or the directory is missing.
  private data class CachedChildren(val item: WorkspaceRootTreeItem) : CachedQuery<List<WorkspaceTreeItem>> {
    /**
     * Checks the host filesystem first and the directory entry second, so a disconnected root
     * yields an empty list without looking up its entry.
     */
    override fun DbContext<Q>.query(): List<WorkspaceTreeItem> {
      val filesystem = Filesystem.lookup(item.fileAddress.hostId)
      val provider = filesystem?.provider
      if (filesystem == null || provider == null || !provider.available) {
        return listOf()
      } else {
        val fsEntry = item.fsEntry()
        if (fsEntry == null) {
          return listOf()
        }

        // The external-libraries node is added only when a shared workspace root entity is
        // registered for this address and it lists at least one library.
        val externalLibrariesTreeItem = SharedWorkspaceRootEntity.dirAddressAttr.entity(item.fileAddress) ?.let { workspaceRootEntity ->
          ExternalLibrariesTreeItem(item.root, item, workspaceRootEntity).takeIf {
            it.libraries().isNotEmpty()
          }
        }

        // The libraries node is appended after the directory's own items, so it comes last among
        // the children.
        return workspaceItemsChildren(entry = fsEntry, parent = item, root = item.root, showHiddenFiles = item.root.showHiddenFiles) + listOfNotNull(externalLibrariesTreeItem)
      }
    }

  }


  override val children: List<WorkspaceTreeItem>
    get() = cachedQuery(CachedChildren(this))

  /**
   * Holds one element when the directory entry exists and is empty otherwise.
   */
  override fun combinedEntries(): List<FSEntry> = listOfNotNull(entry)

  override val entry: FSEntry? get() = fsEntry()

  /**
   * True only when the host filesystem is found, has a provider, and that provider reports
   * available. A missing filesystem or provider counts as disconnected.
   */
  val accessible: Boolean
    get() {
      val filesystem = Filesystem.lookup(fileAddress.hostId)
      val provider = filesystem?.provider
      return provider?.available ?: false
    }

  override fun fileAddress(): FileAddress = fileAddress
  override val deepestEntry: FSEntry?
    get() = entry

  /**
   * Runs scheduleFetching in a saga on the plugin scope, tied to the directory entity; nothing
   * happens when the directory is missing.
   */
  override fun expand(context: ActionContext) {
    fsEntry()?.let { fsd ->
      pluginScope.saga(fsd) {
        scheduleFetching(fsd, root.fetchRequest)
      }
    }
  }

  override fun confirm(context: ActionContext) {
    fsEntry()?.let { fsd ->
      pluginScope.saga(fsd) {
        scheduleFetching(fsd, root.fetchRequest)
      }
    }
  }

  /**
   * Being suspending, select calls scheduleFetching inside withEntities directly instead of
   * starting a saga.
   */
  override suspend fun select(context: ActionContext) {
    fsEntry()?.let { fsd ->
      withEntities(fsd) {
        scheduleFetching(fsd, root.fetchRequest)
      }
    }
  }

  override suspend fun rename(newName: String): ValidationError? {
    TODO("It's not allowed to rename workspace root")
  }

  override fun cancelRename(newName: String?, performRename: Boolean) {
    TODO("It's not allowed to rename workspace root")
  }

  override fun validateName(newName: String): ValidationError? {
    TODO("It's not allowed to rename workspace root")
  }

  /**
   * The as? cast turns a non-directory entry at the root address into null, so such a root is
   * treated the same as a missing one.
   */
  private fun fsEntry(): FSDirectory? =
    entryByFileAddress(fileAddress) as? FSDirectory

  @Composable
  override fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts) {
    val workspaceRootItem = this@WorkspaceRootTreeItem

    // Read once per composition and reused for the text color, the status tail and the label
    // choice below.
    val exists = fsEntry() != null

    val workspaceRootHeight = 24.dp

    // Remembered across recompositions and filled by onGloballyPositioned, so it stays null until
    // the row has been laid out.
    val layoutCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }

    withModifier(
      Modifier
        .markTestSubtree(fileAddress.path.joinToString())
        .testData(WorkspaceTreeKeys.projectName, name)
        .testData(WorkspaceTreeKeys.projectItem, workspaceRootItem)
        .let {
          // On the first composition there are no coordinates yet. The state write after layout
          // triggers recomposition, which then attaches them as test data.
          if (layoutCoordinates.value != null) {
            it.testData(WorkspaceTreeKeys.cellEntityLayoutCoordinates, layoutCoordinates.value!!)
          }
          else {
            it
          }
        }
    ) {
      TreeItemDecoration(
        treePath = treePath,
        treeItemOpts = treeItemOpts,
        cellColors = { _, opts ->
          fileItemCellColors(opts)
        },
        modifier = Modifier
          .padding(start = defaultTreeItemStartPadding(), end = defaultTreeItemEndPadding())
          .height(workspaceRootHeight)
          .onGloballyPositioned { coordinates ->
            layoutCoordinates.value = coordinates
          },
        render = { _, itemOpts, cellColors ->
          if (!itemOpts.isToggleable) {
            // Rows that can't be toggled get an 8dp-wide spacer of row height before the name.
            Spacer(Modifier.size(8.dp, workspaceRootHeight))
          }

          val textColor = if (accessible && exists) {
            cellColors.text
          } else {
            cellColors.secondaryText
          }
          UiText(buildStringWithMatcher(name, itemOpts.matcher, TextStyleKeys.defaultSemiBold, textColor), style = TextStyleKeys.defaultSemiBold, paragraphStyle = NoriaParagraphStyle.multiline)

          if (accessible && exists && root.showRootsStatus) {
            // The status tail appears only for a root that is reachable and present, and only when
            // the tree root enables root status.
            RootStatusTail(listOf(fileAddress), ghostButtonStyle())
          }

          if (!accessible) {
            // Disconnection takes precedence over a missing directory, the same order the tooltip
            // uses.
            Spacer(Modifier.width(8.dp))
            UiText(text = "Disconnected", color = textColor, style = TextStyleKeys.defaultItalic)
            Spacer(Modifier.width(6.dp))
            // The window is read during composition because the click callback below is not
            // composable and can't read LocalWindowEntity.
            val window: WindowEntity = LocalWindowEntity.current
            Link(text = "Remove", style = TextStyleKeys.defaultItalic) {
              pluginScope.launch {
                removeWorkspaceRoots(window, workspaceRootItem)
              }
            }
          }
          else if (!exists) {
            // Reached only when the filesystem is available but no directory entry exists at the
            // root's address.
            Spacer(Modifier.width(8.dp))
            UiText(text = "Not found", color = textColor, style = TextStyleKeys.defaultItalic)
            Spacer(Modifier.width(6.dp))
            val window: WindowEntity = LocalWindowEntity.current
            Link(text = "Remove", style = TextStyleKeys.defaultItalic) {
              pluginScope.launch {
                removeWorkspaceRoots(window, workspaceRootItem)
              }
            }
          }
        }
      )
    }
  }
}
