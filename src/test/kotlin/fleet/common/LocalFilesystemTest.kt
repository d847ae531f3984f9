package fleet.common

import fleet.api.FileAddress
import fleet.api.FileType
import fleet.api.FsEvent
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.SymlinkTarget
import fleet.api.isDirectoryOrDirectorySymlink
import fleet.api.resolveChild
import fleet.api.startsWith
import fleet.api.watch
import fleet.common.document.FileTreeUndoGroupView
import fleet.common.document.FileTreeUndoLog
import fleet.common.document.getGlobalUndoModel
import fleet.common.document.resolve
import fleet.common.fs.command
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.querySettings
import fleet.common.settings.updateSettings
import fleet.common.topology.Filesystem
import fleet.common.topology.all
import fleet.common.topology.registerFilesystem
import fleet.kernel.change
import fleet.schema.protocol.RelativeFilePath
import fleet.util.EnumSet
import andel.undo.asUndoStack
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.SetSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class LocalFilesystemTest {
  private val fs = Filesystem.local

  @TempDir
  lateinit var tmp: Path

  private fun p(path: Path): ProtocolPath = fs.toProtocolPath(path)

  @Test
  fun `paths parse and print as the OS writes them`() {
    val path = ProtocolPath.ofOrNull("/home/u/./x/../a.txt", Os.Linux)!!
    assertEquals(listOf("home", "u", "a.txt"), path.components)
    assertEquals("/home/u/a.txt", path.joinToString())
    assertEquals("a.txt", path.name)
    assertEquals("/home/u", path.parent()!!.joinToString())
    assertNull(ProtocolPath.ofOrNull("relative/path", Os.Linux))
    assertEquals("C:\\dir\\f", ProtocolPath.ofOrNull("c:/dir\\f", Os.Windows)!!.joinToString())
    val dir = FileAddress(fs.hostId, ProtocolPath.ofOrNull("/a/b", Os.Linux)!!)
    val child = dir.resolveChild("c/d/")
    assertEquals("/a/b/c/d", child.path.joinToString())
    assertTrue(child.startsWith(dir))
    assertFalse(dir.startsWith(child))
  }

  @Test
  fun `lists, reads attributes, follows links, moves, copies and deletes`() = runBlocking {
    Files.createDirectories(tmp.resolve("dir/sub"))
    Files.writeString(tmp.resolve("dir/sub/f.txt"), "hi")
    Files.writeString(tmp.resolve(".hidden"), "")
    Files.createSymbolicLink(tmp.resolve("link"), tmp.resolve("dir"))
    Files.createSymbolicLink(tmp.resolve("broken"), tmp.resolve("nowhere"))

    val listing = fs.listDirectory(p(tmp), withAttributes = true).getOrThrow().associateBy { it.name }
    assertEquals(setOf("dir", ".hidden", "link", "broken"), listing.keys)
    assertEquals(FileType.Directory, listing["dir"]!!.fileType)
    assertTrue(listing[".hidden"]!!.attributes!!.isHidden)
    assertEquals(FileType.Symlink, listing["link"]!!.fileType)
    assertTrue(listing["link"]!!.isDirectoryOrDirectorySymlink)
    assertEquals(SymlinkTarget.Broken, listing["broken"]!!.symlinkTarget)
    assertEquals(p(tmp.resolve("dir").toRealPath()), fs.canonicalize(p(tmp.resolve("link"))).getOrThrow())
    assertTrue(fs.listDirectory(p(tmp.resolve("missing")), true) is RpcResult.Failure)

    assertTrue(fs.move(p(tmp.resolve("dir")), p(tmp.resolve("moved"))).isSuccess)
    assertTrue(fs.copy(p(tmp.resolve("moved")), p(tmp.resolve("copy"))).isSuccess)
    assertEquals("hi", Files.readString(tmp.resolve("copy/sub/f.txt")))
    assertTrue(fs.copy(p(tmp.resolve("moved")), p(tmp.resolve("copy"))).isFailure)
    assertTrue(fs.deleteRecursively(p(tmp.resolve("copy"))).isSuccess)
    assertFalse(Files.exists(tmp.resolve("copy")))
    assertTrue((fs.createFile(p(tmp.resolve(".hidden"))) as RpcResult.Failure).error is IOError.FileAlreadyExists)
  }

  @Test
  fun `watching a folder reports files created in it`() = runBlocking {
    val events = fs.watch.watch(p(tmp), Int.MAX_VALUE)
    Files.writeString(tmp.resolve("new.txt"), "x")
    val event = withTimeout(30_000) { events.receive() }
    assertEquals(FsEvent.Kind.Created, event.kind)
    assertEquals("new.txt", event.path.name)
    events.cancel()
  }

  @Test
  fun `file commands are undone and redone`() = runBlocking {
    change { registerFilesystem(fs) }
    assertNotNull(Filesystem.lookup(fs.hostId))
    assertTrue(Filesystem.all().contains(fs))
    val user = "test-user"
    Files.writeString(tmp.resolve("a.txt"), "a")
    val error = command(null, user, "Rename File") {
      fsModel(FileAddress(fs.hostId, p(tmp)))!!.moveFile(p(tmp.resolve("a.txt")), p(tmp.resolve("b.txt")), OpenMode.New)
    }
    assertNull(error)
    command(null, user, "Create Directory") {
      fsModel(FileAddress(fs.hostId, p(tmp)))!!.createDirectoryAll(p(tmp.resolve("x/y")))
    }
    assertTrue(Files.isDirectory(tmp.resolve("x/y")))

    val log = FileTreeUndoLog(user)
    val top = log.asUndoStack(isRedo = false).first().index
    assertEquals("Create Directory", (getGlobalUndoModel(user).resolve(top) as FileTreeUndoGroupView).description)
    assertNull(getGlobalUndoModel(user).complete(listOf(top), isRedo = false))
    assertFalse(Files.exists(tmp.resolve("x")))

    val rename = log.asUndoStack(isRedo = false).first().index
    assertNull(getGlobalUndoModel(user).complete(listOf(rename), isRedo = false))
    assertTrue(Files.exists(tmp.resolve("a.txt")) && !Files.exists(tmp.resolve("b.txt")))
    val redo = log.asUndoStack(isRedo = true).first().index
    assertEquals(rename, redo)
    assertNull(getGlobalUndoModel(user).complete(listOf(redo), isRedo = true))
    assertTrue(Files.exists(tmp.resolve("b.txt")))
  }

  @Test
  fun `settings have defaults, change, and exclude patterns match whole paths`() {
    val key = SettingsKey("test.exclude", setOf(RelativeFilePath(".git")), SetSerializer(RelativeFilePath.serializer()),
                          false, EnumSet.of(SettingsLocation.LOCAL))
    val regex = Regex(querySettings(key, null).joinToString("|") { "($it)" }, RegexOption.IGNORE_CASE)
    assertTrue(regex.matches("/home/u/proj/.git"))
    assertFalse(regex.matches("/home/u/proj/.gitignore"))
    assertFalse(regex.matches("/home/u/proj/agit"))
    updateSettings(key, setOf(RelativeFilePath("*.log")))
    assertEquals(setOf(RelativeFilePath("*.log")), querySettings(key, null))
    assertTrue(Regex(querySettings(key, null).single().toString()).matches("/a/b/x.log"))
  }
}
