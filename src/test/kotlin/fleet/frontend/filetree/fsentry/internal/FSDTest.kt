/*
 * Checks the file-tree entry model in two ways. The first test loads the plugin and registers the
 * local file system with a temporary folder as workspace root. It then waits for background
 * listing to build entities and to follow later disk edits. The other tests build roots under
 * made-up host ids and call reconcileChildren or reifyFsEntry directly, so the children they check
 * are exactly the ones passed in or found on disk. Entities are compared by identity across
 * changes to prove which entries survive a change and which are replaced.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.api.FileInfo
import fleet.api.FileType
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.Root
import fleet.api.RpcResult
import fleet.common.fs.addWorkspaceRoot
import fleet.common.settings.updateSettings
import fleet.common.topology.Filesystem
import fleet.common.topology.registerFilesystem
import fleet.frontend.filetree.FilesTreePlugin
import fleet.frontend.filetree.WorkspaceTreeSettingsKeys
import fleet.frontend.filetree.awaitValue
import fleet.frontend.filetree.local
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.schema.protocol.RelativeFilePath
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * The module's model of the disk (FSD.kt): the FS workers list a workspace root into entities and
 * follow the disk; then the rules the listing rests on. Rule tests use file systems that are not
 * registered, so no worker touches their entities.
 */
class FSDTest {
  /**
   * JUnit gives each test a fresh directory and deletes it afterwards, so tests never see one
   * another's files.
   */
  @TempDir
  lateinit var tmp: Path

  /**
   * A set, so the order of children does not matter to the assertions.
   */
  private fun names(dir: FSDirectory) = dir.children.map { it.name }.toSet()

  @Test
  fun `workers list a workspace root into entities and follow the disk`() = runBlocking {
    // The layout: "a" stays unexpanded, c/d/e is a single-child chain ending in a folder with two
    // children, ".git" matches the default exclude and ".hidden" is a dot-file expected to be
    // marked hidden.
    Files.createDirectories(tmp.resolve("a"))
    Files.createDirectories(tmp.resolve("c/d/e/f"))
    Files.createDirectories(tmp.resolve("c/d/e/g"))
    Files.createDirectories(tmp.resolve(".git/objects"))
    Files.writeString(tmp.resolve("b.txt"), "x")
    Files.writeString(tmp.resolve(".hidden"), "x")
    loadPlugin(FilesTreePlugin)
    val fs = Filesystem.local
    val address = local(tmp)
    change {
      registerFilesystem(fs)
      addWorkspaceRoot(address)
    }

    // The takeIf makes the wait last until the root has been listed, not merely until its entity
    // exists.
    val root = awaitValue { (entryByFileAddress(address) as? FSDirectory)?.takeIf { it.children.isNotEmpty() } }
    assertEquals(setOf("a", "c", "b.txt", ".hidden"), names(root)) // ".git" is in files.exclude
    for (child in root.children) {
      // A child's key is the pair (parent eid, name), and childByName finds the same entity
      // through it.
      assertEquals(root.eid to child.name, child.key)
      assertEquals(child, root.childByName(child.name))
    }
    assertTrue(root.childByName("c") is FSDirectory && root.childByName("b.txt") is FSFile)
    assertTrue(root.childByName(".hidden")!!.hidden)
    assertFalse(root.childByName("b.txt")!!.hidden)
    val a = root.childByName("a") as FSDirectory
    assertNull(a.fetchResult, "a folder nobody expanded is not listed")

    // Expanding "c" as the tree does lists the whole single-child chain c/d/e and marks it.
    val c = root.childByName("c") as FSDirectory
    scheduleFetching(c, FetchRequest.FETCH_WHILE_SINGLE_CHILD)
    // Waiting for e to hold both f and g shows that the one request on c was carried down through
    // d to e.
    val e = awaitValue { (c.childByRelativePath("d", "e") as? FSDirectory)?.takeIf { it.children.size == 2 } }
    // The single-child marks follow the chain: c to d, d to e, then none at e (two children) or at
    // the root (several).
    assertEquals(c.childByName("d"), c.singleChild)
    assertEquals(e, (c.singleChild as FSDirectory).singleChild)
    assertNull(e.singleChild)
    assertNull(root.singleChild)

    // Revealing a path under a folder that cannot be listed keeps the failure for the tree to show.
    assertNull(reifyFsEntry(fs, fs.toProtocolPath(tmp.resolve("a/missing/x.txt")), fetchParent = true))
    val missing = a.childByName("missing") as FSDirectory
    val failure = awaitValue { missing.fetchResult as? RpcResult.Failure }
    assertTrue(failure.error is IOError.NotFound, failure.toString())

    // Disk edits after the first listing: an addition, a deletion and a rename that also changes
    // the hidden status.
    Files.writeString(tmp.resolve("new.txt"), "x")
    Files.delete(tmp.resolve("b.txt"))
    Files.move(tmp.resolve(".hidden"), tmp.resolve("shown.txt"))
    awaitValue { root.takeIf { names(it) == setOf("a", "c", "new.txt", "shown.txt") } }
    // The hidden flag is worked out again for the renamed entry.
    assertFalse(root.childByName("shown.txt")!!.hidden)
    assertEquals(c, root.childByName("c"), "an unchanged entry keeps its entity")
  }

  /**
   * A listing entry that is neither a symlink nor hidden, with the type given both in FileInfo and
   * in its attributes so the two agree.
   */
  private fun info(name: String, type: FileType = FileType.Regular) =
    FileInfo(name, type, null, FileAttributes(type, isSymlink = false, isHidden = false, caseSensitivity = true))

  /**
   * Runs one reconcile in its own transaction. Children are keyed with childKey so the map uses
   * the same key form as the directory, for example lower case on a case-insensitive root.
   */
  private suspend fun FSDirectory.reconcile(settings: FilesTreeSettings, vararg children: FileInfo) {
    val dir = this
    change {
      reconcileChildren(Filesystem(dir.fileAddress().hostId), dir, dir.fileAddress().path, settings,
                        children.associateBy { dir.childKey(it.name) })
    }
  }

  /**
   * A root "/" on its own host id, so each test's entities are apart from the others', and
   * caseSensitive chooses how names are keyed.
   */
  private suspend fun rulesRoot(host: String, caseSensitive: Boolean): Pair<FSDirectory, FileAddress> {
    val dir = change { ensureFSRoot(HostId(host), Root("/"), caseSensitive).directory }
    return dir to dir.fileAddress()
  }

  @Test
  fun `reconcile leaves out excludes, keys names by case and follows type changes`() = runBlocking {
    val (dir, address) = rulesRoot("fsd-reconcile", caseSensitive = false)
    // The settings value is read while the excludes are set. The finally restores the default for
    // other tests, and the value already read keeps the excludes, as the reconciles below rely on.
    val settings = try {
      updateSettings(WorkspaceTreeSettingsKeys.exclude, setOf(RelativeFilePath("build"), RelativeFilePath("*.log")))
      fileTreeSettings(address)
    }
    finally {
      updateSettings(WorkspaceTreeSettingsKeys.exclude, WorkspaceTreeSettingsKeys.exclude.defaultValue)
    }
    // Here "x.LOG" is left out by "*.log", so on this case-insensitive root the exclude pattern
    // ignores case.
    dir.reconcile(settings, info("ReadMe.md"), info("build", FileType.Directory), info("x.LOG"), info("src", FileType.Directory))
    assertEquals(setOf("ReadMe.md", "src"), names(dir))
    // Lookup ignores case, and the key holds the lower-cased name.
    val readme = dir.childByName("README.MD")!!
    assertEquals(dir.eid to "readme.md", readme.key)

    // A rename that changes only case keeps the entry and takes the new name.
    dir.reconcile(settings, info("README.md"), info("src", FileType.Directory))
    assertEquals(readme, dir.childByName("readme.md"))
    assertEquals("README.md", readme.name)

    // A folder replaced by a file loses its entries; a folder again is a new, empty entry.
    val src = dir.childByName("src") as FSDirectory
    // A file child alone is enough for the single-child mark.
    src.reconcile(settings, info("main.kt"))
    val main = src.childByName("main.kt")!!
    assertEquals(main, src.singleChild)
    src.reconcile(settings.copy(compactChildren = false), info("main.kt"))
    assertNull(src.singleChild, "no single-child mark while compaction is off")
    // The same name now as a file gives a new FSFile entity, and the old folder entity and its
    // child are deleted with it.
    dir.reconcile(settings, info("README.md"), info("src"))
    assertTrue(dir.childByName("src") is FSFile)
    assertFalse(src.exists() || main.exists())
    dir.reconcile(settings, info("README.md"), info("src", FileType.Directory))
    val srcAgain = dir.childByName("src") as FSDirectory
    assertTrue(srcAgain.children.isEmpty() && srcAgain.fetchResult == null)
  }

  @Test
  fun `symlinks to a folder point at its entry, broken ones at nothing`() = runBlocking {
    val fs = Filesystem(HostId("fsd-symlinks"))
    Files.createDirectories(tmp.resolve("real"))
    Files.createDirectories(tmp.resolve("swap"))
    Files.writeString(tmp.resolve("swap/old.txt"), "x")
    Files.createSymbolicLink(tmp.resolve("link"), tmp.resolve("real"))
    Files.createSymbolicLink(tmp.resolve("broken"), tmp.resolve("nothing"))
    // Listing the parent gives old.txt an entity, and its parent is kept to compare after the
    // swap.
    val oldTxt = reifyFsEntry(fs, fs.toProtocolPath(tmp.resolve("swap/old.txt")), fetchParent = true)!!
    val oldSwap = oldTxt.parent!!

    // Reifying the link lists its parent, tmp, so all four children appear.
    reifyFsEntry(fs, fs.toProtocolPath(tmp.resolve("link")), fetchParent = true)
    val dir = entryByFileAddress(FileAddress(fs.hostId, fs.toProtocolPath(tmp))) as FSDirectory
    assertEquals(setOf("real", "swap", "link", "broken"), names(dir))
    val link = dir.childByName("link")
    assertTrue(link is FSDirectory)
    assertEquals(dir.childByName("real"), link!!.symlinkTarget?.target)
    val broken = dir.childByName("broken")
    // A broken link is kept as a file entry whose symlinkTarget exists but points at no entity.
    assertTrue(broken is FSFile && broken.symlinkTarget != null)
    assertNull(broken!!.symlinkTarget!!.target)

    // A folder replaced by a link to a folder: a new entry, which keeps the entries already listed.
    Files.delete(tmp.resolve("swap/old.txt"))
    Files.delete(tmp.resolve("swap"))
    Files.createSymbolicLink(tmp.resolve("swap"), tmp.resolve("real"))
    // "swap" is now a link to a folder, reified again after the disk change.
    val swap = reifyFsEntry(fs, fs.toProtocolPath(tmp.resolve("swap")), fetchParent = true) as FSDirectory
    assertNotEquals(oldSwap, swap)
    assertFalse(oldSwap.exists())
    assertEquals(dir.childByName("real"), swap.symlinkTarget?.target)
    // Although old.txt is gone from disk, its entity, listed before, now hangs under the new swap
    // entry with its parent and key moved over.
    assertEquals(swap, oldTxt.parent)
    assertEquals(swap.eid to "old.txt", oldTxt.key)
  }

  @Test
  fun `fetch requests only rise and reach down a single-child chain`() = runBlocking {
    // maxOf ranks null lowest and FETCH_WHILE_SINGLE_CHILD above FETCH_SINGLE_LEVEL.
    assertNull(FetchRequest.maxOf(null, null))
    assertEquals(FetchRequest.FETCH_SINGLE_LEVEL, FetchRequest.maxOf(null, FetchRequest.FETCH_SINGLE_LEVEL))
    assertEquals(FetchRequest.FETCH_WHILE_SINGLE_CHILD,
                 FetchRequest.maxOf(FetchRequest.FETCH_WHILE_SINGLE_CHILD, FetchRequest.FETCH_SINGLE_LEVEL))

    // root: c, x;  c/d/e;  e: f, g
    val (root, address) = rulesRoot("fsd-fetch", caseSensitive = true)
    val settings = fileTreeSettings(address)
    root.reconcile(settings, info("c", FileType.Directory), info("x", FileType.Directory))
    val c = root.childByName("c") as FSDirectory
    c.reconcile(settings, info("d", FileType.Directory))
    val d = c.childByName("d") as FSDirectory
    d.reconcile(settings, info("e", FileType.Directory))
    val e = d.childByName("e") as FSDirectory
    e.reconcile(settings, info("f", FileType.Directory), info("g", FileType.Directory))
    val f = e.childByName("f") as FSDirectory
    assertFalse(shouldFetch(c) || shouldFetch(d))

    scheduleFetching(c, FetchRequest.FETCH_SINGLE_LEVEL)
    assertTrue(shouldFetch(c))
    assertFalse(shouldFetch(d), "a single-level request does not reach the child")

    scheduleFetching(c, FetchRequest.FETCH_WHILE_SINGLE_CHILD)
    scheduleFetching(c, FetchRequest.FETCH_SINGLE_LEVEL)
    assertEquals(FetchRequest.FETCH_WHILE_SINGLE_CHILD, c.fetchRequest, "a weaker request does not lower it")
    // d and e are reached through c's request because each is the only child of the one above it.
    assertTrue(shouldFetch(d) && shouldFetch(e))
    assertFalse(shouldFetch(f), "the chain ends at a folder with several children")

    // Turning compaction off while reconciling d drops d's single-child mark, which breaks the
    // chain at d even though c keeps its request.
    d.reconcile(settings.copy(compactChildren = false), info("e", FileType.Directory))
    assertFalse(shouldFetch(e), "without compaction there is no chain")
  }
}
