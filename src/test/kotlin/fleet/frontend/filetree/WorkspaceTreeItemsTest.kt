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
import noria.model.ActionContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * J1-J3 through the module's tree items: a workspace root lists its folder from disk (folders first,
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
}
