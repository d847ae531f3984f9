package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import fleet.api.FileAddress
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.FSFile
import fleet.frontend.fsd.TooltipData
import fleet.frontend.util.ValidationError
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

/**
 * One node of the files tree (and of the file dialog tree). Items are plain values rebuilt from the
 * database on each read; [key] identifies a node across rebuilds.
 */
interface WorkspaceTreeItem {
  val key: Any
  val root: WorkspaceTreeRoot
  val parent: WorkspaceTreeItem?
  val children: List<WorkspaceTreeItem>
  val name: String
  val tooltip: (() -> TooltipData?)?
  val expandable: Boolean
  val writable: Boolean
  val allowCreateChild: Boolean

  /**
   * Null when [newName] may be given to this item by [rename].
   */
  fun validateName(newName: String): ValidationError?

  suspend fun rename(newName: String): ValidationError?

  /**
   * Ends inline renaming; with [performRename] the name is still committed in the background.
   */
  fun cancelRename(newName: String?, performRename: Boolean)

  fun expand(context: ActionContext)

  fun confirm(context: ActionContext)

  suspend fun select(context: ActionContext)

  @Composable
  fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts)

  /**
   * Path of keys from the tree root down to this item, as the tree component builds it.
   */
  fun treePath(): TreePath = TreePath(key, parent?.treePath())

  /**
   * Folders (and the folder-like library nodes) sort before files.
   */
  fun isDirectory(): Boolean = when (this) {
    is FileWorkspaceTreeItem -> deepestEntry.let { it is FSDirectory || (it == null && expandable) }
    is NewFileWorkspaceTreeItem -> directory
    else -> expandable
  }

  /**
   * What navigation needs to open this item: files carry their address, other items only a key.
   */
  val id: Id
    get() = Id(key, (this as? FileWorkspaceTreeItem)?.takeIf { it.deepestEntry is FSFile }?.fileAddress())

  data class Id(val key: Any, val fileAddress: FileAddress?)
}

/**
 * A tree item backed by a file system entry.
 */
interface FileWorkspaceTreeItem : WorkspaceTreeItem {
  val entry: FSEntry?

  /**
   * The last entry of a combined folder chain, the entry itself otherwise.
   */
  val deepestEntry: FSEntry?

  fun combinedEntries(): List<FSEntry>

  fun fileAddress(): FileAddress?
}
