/*
 * Checks the files-tree rules for drag and drop, compact folder rows and the ordering and
 * indentation of project roots. The first test builds real folders in a temp directory and loads
 * the plugin. It then registers the local file system and adds the workspace root and a tab in one
 * change, and waits for each tree item through awaitValue, because children come from listings
 * that are scheduled, not returned at once. The second test only creates database entities and
 * calls the comparators and the indent function directly.
 */
package fleet.frontend.filetree

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entities
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.addProjectRoot
import fleet.common.fs.addWorkspaceRoot
import fleet.common.topology.Filesystem
import fleet.common.topology.registerFilesystem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.util.openmap.BoundedOpenMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.runBlocking
import noria.ClosureContext
import noria.model.ActionContext
import noria.ui.components.tree.TreeItemOpts
import noria.ui.core.ActionContextCollector
import noria.ui.events.HandlerScope
import noria.ui.input.pointer.DragAndDropTransferState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The rules drag and drop, compact folders and the root status popup rest on. */
class DndAndRootStatusRulesTest {
  @TempDir
  lateinit var tmp: Path

  /**
   * Dragged files always go under DndDraggedFilesKey, but the target folder is set only when
   * non-null, so a null target stands for a drag that is over no folder and gives
   * ItemDnDOptions.none.
   */
  private fun dragData(target: FileWorkspaceTreeItem?, dragged: List<FileWorkspaceTreeItem>): BoundedOpenMap<DragAndDropTransferState, Any> {
    val data = BoundedOpenMap<DragAndDropTransferState, Any>(persistentHashMapOf()).assoc(DndDraggedFilesKey, dragged)
    return if (target == null) data else data.assoc(DndTargetFolderKey, target)
  }

  /**
   * Only the Ctrl modifier varies, because DropOnWorkspaceItemHandler reads it to decide between
   * copying and moving.
   */
  private fun windowInfo(ctrl: Boolean) = object : WindowInfo {
    override val isWindowFocused = true
    override val keyboardModifiers = PointerKeyboardModifiers(isCtrlPressed = ctrl)
  }

  @Test
  fun `drop targets, highlighted rows, own folder and Ctrl copy`() = runBlocking {
    Files.createDirectories(tmp.resolve("dst/inner"))
    Files.createDirectories(tmp.resolve("x/y"))
    Files.writeString(tmp.resolve("a.txt"), "a")
    Files.writeString(tmp.resolve("dst/keep.txt"), "k")
    val scope = loadPlugin(FilesTreePlugin)
    // The file system must be registered before the workspace root is added, so the root's folder
    // can be resolved on it.
    val tab = change { registerFilesystem(Filesystem.local); addWorkspaceRoot(local(tmp)); new(WorkspaceTreeTabEntity) }
    val root = WorkspaceRootTreeItem("root", local(tmp), scope, parent = null, root = FSWorkspaceTreeRoot(tab))
    // The root's FSDirectory entry must exist before expand can list it, so the test waits for it
    // first.
    awaitValue { entryByFileAddress(local(tmp)) as? FSDirectory }
    root.expand(ActionContext())
    fun child(parent: WorkspaceTreeItem, name: String) = parent.children.firstOrNull { it.name == name } as FileWorkspaceTreeItem?
    val a = awaitValue { child(root, "a.txt") }
    val dst = awaitValue { child(root, "dst") }
    // The children of dst are listed only after it is expanded, so inner and keep.txt are awaited
    // after this call.
    dst.expand(ActionContext())
    val inner = awaitValue { child(dst, "inner") }
    val keep = awaitValue { child(dst, "keep.txt") }

    // A file drops into its folder, a folder into itself.
    assertEquals(root, a.dropTargetFolder())
    assertEquals(dst, dst.dropTargetFolder())

    val expanded = TreeItemOpts(isExpanded = true)
    // Every drop-option check below uses dst as the drop target with a.txt being dragged, unless a
    // different target is given.
    val onDst = dragData(dst, listOf(a))
    assertEquals(ItemDnDOptions.none, itemDnDOptions(a, expanded, dragData(null, listOf(a))))
    assertEquals(ItemDnDOptions(dropAsSibling = true), itemDnDOptions(a, expanded, onDst))
    assertEquals(ItemDnDOptions(dropIn = true, dropBelow = true), itemDnDOptions(dst, expanded, onDst))
    // The target's block ends at its last visible row.
    assertEquals(ItemDnDOptions(dropIn = true, dropAbove = true, dropBelow = true), itemDnDOptions(inner, TreeItemOpts(), onDst))
    assertEquals(ItemDnDOptions(dropIn = true, dropAbove = true), itemDnDOptions(keep, TreeItemOpts(), onDst))
    assertEquals(ItemDnDOptions.none, itemDnDOptions(root, expanded, onDst))
    // Files already in the target folder make no drop; a root target marks its bottom.
    assertEquals(ItemDnDOptions.none, itemDnDOptions(root, expanded, dragData(root, listOf(a))))
    assertTrue(itemDnDOptions(root, expanded, dragData(root, listOf(inner))).isTargetedByDnDToRoot())
    // Nothing drops under External Libraries.
    val libraries = ExternalLibrariesTreeItem(root.root, root, awaitValue { fleet.common.fs.SharedWorkspaceRootEntity.dirAddressAttr.let { attr -> com.jetbrains.rhizomedb.entity(attr, local(tmp)) } })
    // This is the same folder entry as dst, placed under the libraries node, so only its position
    // makes it refuse the drop.
    val libraryFolder = FileWorkspaceTreeItemImpl(dst.entry!!, libraries, root.root)
    assertEquals(ItemDnDOptions.none, itemDnDOptions(libraryFolder, expanded, dragData(libraryFolder, listOf(a))))

    // A compact row "x/y": only its last section has the row's subtree.
    val x = awaitValue { root.children.firstOrNull { it.name.startsWith("x") } as FileWorkspaceTreeItem? }
    x.expand(ActionContext())
    awaitValue { x.name.takeIf { it == "x/y" } }
    // y is the last section of the compact row (isLast = true), and xSection below is the first
    // section of the same row.
    val y = awaitValue { (entryByFileAddress(local(tmp.resolve("x/y"))))?.let { CombinedFolderWorkspaceTreeItem(it, x, isLast = true) } }
    val xSection = CombinedFolderWorkspaceTreeItem(x.entry!!, x, isLast = false)
    assertTrue(x.isInSubtreeOf(y))
    assertFalse(x.isInSubtreeOf(xSection))
    assertTrue(inner.isInSubtreeOf(dst) && !dst.isInSubtreeOf(inner))

    // Dropping a folder onto itself does nothing; with Ctrl the files are copied.
    val state = mutableStateOf<FileWorkspaceTreeItem?>(dst)
    val handlerScope = HandlerScope(ActionContextCollector())
    // This drop lists dst among the dragged items while dst is also the target, so no dst/dst copy
    // may appear.
    DropOnWorkspaceItemHandler(state, windowInfo(ctrl = false), scope)(handlerScope, dragData(dst, listOf(dst, a)))
    DropOnWorkspaceItemHandler(state, windowInfo(ctrl = true), scope)(handlerScope, dragData(dst, listOf(a)))
    // The Ctrl copy runs asynchronously, so the test waits for the file to exist before checking
    // the source.
    awaitValue { tmp.resolve("dst/a.txt").takeIf(Files::exists) }
    assertTrue(Files.exists(tmp.resolve("a.txt")) && !Files.exists(tmp.resolve("dst/dst")))
    assertEquals(null, state.value)
  }

  @Test
  fun `root statuses sort failures first and the tree indents roots`() = runBlocking {
    loadPlugin(FilesTreePlugin)
    // Root a has a failure among its statuses, c has none and b is Ready, which is what gives the
    // expected order a, c, b.
    val roots = change {
      val workspaceRoot = addWorkspaceRoot(local(tmp))
      listOf(
        addProjectRoot(workspaceRoot, "b", listOf(ProjectRootStatus.Ready)),
        addProjectRoot(workspaceRoot, "a", listOf(ProjectRootStatus.Opening, ProjectRootStatus.Ready, ProjectRootStatus.Failed("x"))),
        addProjectRoot(workspaceRoot, "c", emptyList()),
      )
    }
    val statuses = roots.associateWith { entities(SharedProjectRootStatusEntity.rootAttr, it).toList() }
    // Statuses of "a" come back as Failed, Ready, Opening, which differs from their insertion
    // order Opening, Ready, Failed.
    assertEquals(listOf("Failed", "Ready", "Opening"),
                 statuses.getValue(roots[1]).sortedWith(RootStatusComparator()).map { it.status::class.simpleName })
    assertEquals(listOf("a", "c", "b"), statuses.entries.sortedWith(RootEntryComparator()).map { it.key.tag.label })

    // Rows indent one step per level below the roots; collapsable roots get 8 dp more.
    val indents = { collapsable: Boolean -> (0..3).map { TreeItemIndent(FilesTreeOptions(true, true, collapsable))(ClosureContext, it) } }
    assertEquals(listOf(0.dp, 0.dp, 16.dp, 32.dp), indents(false))
    assertEquals(listOf(0.dp, 8.dp, 24.dp, 40.dp), indents(true))
  }
}
