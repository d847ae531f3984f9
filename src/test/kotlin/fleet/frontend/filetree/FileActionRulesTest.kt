/*
 * Tests the file-tree rules by calling the tree items directly, without drawing the view. Each
 * test writes its files under the temporary directory first. It then calls rootItem, which loads
 * the plugin, registers the local filesystem, adds the directory as a workspace root and returns
 * an expanded root item. Folders are expanded before their children are read through child().
 * Results are checked on disk through exists rather than through the tree.
 */
package fleet.frontend.filetree

import fleet.common.fs.addWorkspaceRoot
import fleet.common.topology.Filesystem
import fleet.common.topology.registerFilesystem
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import noria.model.ActionContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The rules under New File / Rename / Delete / Undo / Open in Browser, through the module's tree items. */
class FileActionRulesTest {
  /**
   * JUnit injects a new temporary directory for each test, so files from one test never reach
   * another.
   */
  @TempDir
  lateinit var tmp: Path

  /**
   * Creates any missing parent folders and writes the relative path as the file's content, e.g.
   * file("src/sub/x.txt") makes src/sub and returns tmp/src/sub/x.txt.
   */
  private fun file(relative: String) = tmp.resolve(relative).also { Files.createDirectories(it.parent); Files.writeString(it, relative) }

  private fun exists(relative: String) = Files.exists(tmp.resolve(relative))

  /** The workspace root item over [tmp], expanded. */
  private suspend fun rootItem(): WorkspaceRootTreeItem {
    // The plugin scope returned here is handed to the root item built below.
    val scope = loadPlugin(FilesTreePlugin)
    val address = local(tmp)
    // The filesystem is registered in the same change, before the root is added on it; the change
    // returns the new tab entity.
    val tab = change {
      registerFilesystem(Filesystem.local)
      addWorkspaceRoot(address)
      new(WorkspaceTreeTabEntity)
    }
    // awaitValue waits until the block returns non-null, here once the root's address has a
    // directory entry.
    awaitValue { entryByFileAddress(address) as? FSDirectory }
    return WorkspaceRootTreeItem(tmp.fileName.toString(), address, scope, null, FSWorkspaceTreeRoot(tab)).also { it.expand(ActionContext()) }
  }

  /**
   * Waits until the item lists a file item of that name, so it only returns once the parent has
   * been expanded and loaded.
   */
  private suspend fun WorkspaceTreeItem.child(name: String): FileWorkspaceTreeItem =
    awaitValue { children.firstOrNull { it.name == name } as? FileWorkspaceTreeItem }

  /**
   * Expands and returns the same item, so calls can be chained as root.child("src").expanded().
   */
  private suspend fun <T : WorkspaceTreeItem> T.expanded(): T = also { expand(ActionContext()) }

  /**
   * Throws if the item has no file-system entry.
   */
  private fun FileWorkspaceTreeItem.fsEntry(): FSEntry = entry!!

  @Test
  fun `names are validated - empty, taken, outside the root, a folder into itself`() = runBlocking {
    file("src/sub/x.txt")
    file("src/main.kt")
    file("other.kt")
    val root = rootItem()
    val src = root.child("src").expanded()
    // Called only to wait until src's children are listed before the checks below.
    src.child("main.kt")
    val other = root.child("other.kt")
    // Renaming other.kt to "src" collides with the sibling folder.
    assertEquals("A file or folder with the name 'src' already exists", other.validateName("src")?.message)
    assertNull(other.validateName("fine.kt"))
    // A folder cannot be moved to a path under itself.
    assertEquals("Cannot move folder into itself", src.validateName("src/sub/moved")?.message)
    assertNull(src.validateName("source"))

    // Starts a pending new item under src in the root's context; !! fails the test if none is
    // made.
    val newFile = change { with(root.root) { newFile(src, directory = false) } }!!
    assertEquals("Name cannot be empty", newFile.validateName("")?.message)
    assertEquals("A file or folder with the name 'main.kt' already exists", newFile.validateName("main.kt")?.message)
    // Forty "../" steps climb above tmp whatever its depth, so the name leaves the root.
    assertEquals("Cannot create file outside root", newFile.validateName("../".repeat(40) + "x")?.message)
    assertNull(newFile.validateName("new.kt"))
    // Drops the pending item, so nothing is created on disk.
    newFile.cancelRename(null, false)
  }

  @Test
  fun `a name ending in a slash makes folders, Undo and Redo revert and reapply creation and rename`() = runBlocking {
    file("src/main.kt")
    val root = rootItem()
    val src = root.child("src").expanded()
    // Even with directory = false, the trailing slash in the name below makes both folders.
    val newFolder = change { with(root.root) { newFile(src, directory = false) } }!!
    // rename returns null when it succeeds.
    assertNull(newFolder.rename("a/b/"))
    assertTrue(Files.isDirectory(tmp.resolve("src/a/b")))
    performUndoInFileTree()
    // Undo removes the whole created chain src/a/b but leaves src.
    assertTrue(!exists("src/a") && exists("src"))
    performRedoInFileTree()
    assertTrue(Files.isDirectory(tmp.resolve("src/a/b")))

    assertNull(src.child("main.kt").rename("app.kt"))
    assertTrue(exists("src/app.kt") && !exists("src/main.kt"))
    performUndoInFileTree()
    assertTrue(exists("src/main.kt") && !exists("src/app.kt"))
    performRedoInFileTree()
    assertTrue(exists("src/app.kt") && !exists("src/main.kt"))
  }

  @Test
  fun `delete titles and counts, entries inside a deleted folder are not deleted on their own`() = runBlocking {
    // The noun is plural for every count except 1, including 0.
    assertEquals(listOf("0 files", "1 folder", "3 files"), listOf(countedTerm(0, "file"), countedTerm(1, "folder"), countedTerm(3, "file")))
    file("d/inner.txt")
    file("e/x.txt")
    file("a.txt")
    file("b.txt")
    val root = rootItem()
    val d = root.child("d").expanded()
    val (dir, dir2, a, b) = listOf(d, root.child("e"), root.child("a.txt"), root.child("b.txt")).map { it.fsEntry() }
    val inner = d.child("inner.txt").fsEntry()
    // With no files the title counts folders; as soon as any file is listed it counts only files,
    // e.g. one file plus two folders gives "Delete File".
    assertEquals("Delete Folder", multiDeleteTitle(emptyList(), listOf(dir)))
    assertEquals("Delete Folders", multiDeleteTitle(emptyList(), listOf(dir, dir2)))
    assertEquals("Delete File", multiDeleteTitle(listOf(a), listOf(dir, dir2)))
    assertEquals("Delete Files", multiDeleteTitle(listOf(a, b), listOf(dir)))

    // "d" is already being deleted (its marker holds the running job): that deletion is left alone,
    // and "d/inner.txt", inside it, is not deleted on its own.
    val marker = change {
      // The marker ties a running Job to the "d" entry, as a deletion already in progress would.
      new(DeletingFileInTreeEntity) {
        it[DeletingFileInTreeEntity.fsEntryAttr] = dir
        it[DeletingFileInTreeEntity.JobAttr] = Job()
      }
    }
    // Of the three entries, only a.txt is deleted: "d" carries the marker and inner.txt lies
    // inside it.
    deleteEntries(listOf(dir, inner, a))
    assertTrue(!exists("a.txt") && exists("d/inner.txt"))
    change { delete(marker) }
    // Without the marker "d" goes with its content, and inner.txt is not deleted separately; "e"
    // is not listed and stays.
    deleteEntries(listOf(inner, dir))
    assertTrue(!exists("d") && exists("e/x.txt"))
  }

  @Test
  fun `only html and htm files open in the browser, case-sensitively`() {
    // Only the exact lowercase extensions pass, so "a.HTML" is refused.
    assertEquals(listOf(true, true, false, false),
                 listOf("a.html", "a.htm", "a.HTML", "a.txt").map { local(tmp.resolve(it)).canOpenInBrowser() })
  }
}
