package fleet.frontend.filetree

import com.jetbrains.rhizomedb.exists
import fleet.common.fs.addWorkspaceRoot
import fleet.common.topology.Filesystem
import fleet.common.topology.registerFilesystem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.runBlocking
import fleet.common.settings.updateSettings
import fleet.frontend.filetree.fsentry.internal.FSEntry
import noria.ClosureContext
import noria.model.ActionContext
import noria.model.components.TreePath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * Through the module's tree items: a workspace root lists its folder from disk (folders first,
 * natural order, hidden shown, excluded names left out), single-child folder chains combine, and a
 * file created on disk shows up without any action.
 */
class WorkspaceTreeItemsTest {
  companion object {
    private val pluginScope: PluginScope by lazy { loadPlugin(FilesTreePlugin) }
  }

  @TempDir
  lateinit var tmp: Path

  @Test
  fun `root lists folder contents and follows the disk`() = runBlocking {
    Files.createDirectories(tmp.resolve("b"))
    Files.createDirectories(tmp.resolve("a"))
    Files.createDirectories(tmp.resolve("c/d/e"))
    Files.createDirectories(tmp.resolve(".git"))
    Files.writeString(tmp.resolve("file10.txt"), "x")
    Files.writeString(tmp.resolve("file2.txt"), "x")
    Files.writeString(tmp.resolve(".hidden"), "x")

    val scope = pluginScope
    val fs = Filesystem.local
    val address = local(tmp)
    val tab = change {
      registerFilesystem(fs)
      addWorkspaceRoot(address)
      new(WorkspaceTreeTabEntity)
    }
    val treeRoot = FSWorkspaceTreeRoot(tab)
    val rootItem = WorkspaceRootTreeItem("root", address, scope, parent = null, root = treeRoot)

    val rootDir = awaitValue { entryByFileAddress(address) as? FSDirectory }
    assertTrue(rootDir.exists())
    rootItem.expand(ActionContext())

    val names = awaitValue {
      rootItem.children.map { it.name }.takeIf { it.size >= 6 }
    }
    // Folders first, natural order; ".git" excluded by files.exclude, hidden files shown; "c/d/e" is
    // one row while files.compactDirectories is on (after "c" and "d" are loaded).
    assertEquals(listOf("a", "b"), names.take(2))
    assertTrue(names.indexOf("file2.txt") < names.indexOf("file10.txt"), names.toString())
    assertTrue(".hidden" in names && ".git" !in names, names.toString())

    val chain = rootItem.children.first { it.name.startsWith("c") } as FileWorkspaceTreeItemImpl
    chain.expand(ActionContext())
    awaitValue { chain.name.takeIf { it == "c/d/e" } }

    Files.writeString(tmp.resolve("new.txt"), "x")
    awaitValue { rootItem.children.firstOrNull { it.name == "new.txt" } }
    Unit
  }

  @Test
  fun `compact rows chain single-child folders and expandCommand finds the row of any entry on the way`() = runBlocking {
    Files.createDirectories(tmp.resolve("c/d/e"))
    Files.writeString(tmp.resolve("c/d/e/f.txt"), "x")
    Files.writeString(tmp.resolve("c/d/e/g.txt"), "x")
    Files.createDirectories(tmp.resolve("p"))
    Files.writeString(tmp.resolve("p/only.txt"), "x")

    val scope = pluginScope
    val (sharedRoot, tab) = change {
      registerFilesystem(Filesystem.local)
      addWorkspaceRoot(local(tmp)) to new(WorkspaceTreeTabEntity)
    }
    val treeRoot = FakeRootWorkspaceTreeItem(setOf(sharedRoot), tab, scope).treeItem(FilesTreeOptions(true, true, false))
    val rootItem = treeRoot.children(ClosureContext).single()
    awaitValue { entryByFileAddress(local(tmp)) as? FSDirectory }
    rootItem.item.expand(ActionContext())
    suspend fun row(prefix: String) = awaitValue { rootItem.children(ClosureContext).firstOrNull { it.name.startsWith(prefix) } }
    val chain = row("c")
    chain.item.expand(ActionContext())
    awaitValue { chain.item.children.takeIf { it.size == 2 } }
    val entries = (chain.item as FileWorkspaceTreeItem).combinedEntries()
    // A chain ends at a folder with several children; a single file child does not join the row.
    assertEquals(listOf("c", "d", "e"), entries.map { it.name })
    assertEquals(listOf("p"), (row("p").item as FileWorkspaceTreeItem).combinedEntries().map { it.name })
    // A section of the compact row stands for its own folder only, under its own key.
    val section = CombinedFolderWorkspaceTreeItem(entries[1], chain.item as FileWorkspaceTreeItem)
    assertEquals(listOf(entries[1]), section.combinedEntries())
    assertTrue(section.key != chain.key)
    // Compacting off: every folder is its own row.
    updateSettings(WorkspaceTreeSettingsKeys.compactDirectories, false)
    try {
      assertEquals(listOf("c"), (chain.item as FileWorkspaceTreeItem).combinedEntries().map { it.name })
    } finally {
      updateSettings(WorkspaceTreeSettingsKeys.compactDirectories, WorkspaceTreeSettingsKeys.compactDirectories.defaultValue)
    }

    // expandCommand: fake root, workspace root, the compact row, then the file; a folder inside the
    // chain resolves to the compact row; nothing for no entry.
    val chainPath = TreePath(chain.key, TreePath(rootItem.key, TreePath(treeRoot.key, null)))
    val f: FSEntry = awaitValue { entryByFileAddress(local(tmp.resolve("c/d/e/f.txt"))) }
    val fRow = chain.children(ClosureContext).first { it.name == "f.txt" }
    assertEquals(TreePath(fRow.key, chainPath), expandCommand(treeRoot, f))
    assertEquals(chainPath, expandCommand(treeRoot, entries[1]))
    assertNull(expandCommand(treeRoot, null))
  }
}
