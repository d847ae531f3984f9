// Stand-in for the host IDE's frontend undo commands: removing paths and renaming a path.
package fleet.frontend.undo

import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.common.fs.FsUndoableModelContext
import fleet.common.undo.UndoCommand

/** Deletes [paths] (files, or folders with their contents). */
class RemovePaths(val paths: Set<FileAddress>) : UndoCommand {
  override val title: String get() = if (paths.size == 1) "Delete" else "Delete ${paths.size} Items"

  override suspend fun FsUndoableModelContext.perform(): IOError? =
    paths.firstNotNullOfOrNull { address ->
      (fsModel(address) ?: return IOError.NotFound("No file system for ${address.hostId}"))
        .deleteDirectoryRecursively(address.path)
    }
}

/** Renames [oldAddress] to [newName] in the same folder. */
class RenamePath(val oldAddress: FileAddress, val newName: String) : UndoCommand {
  override val title: String get() = "Rename File"

  override suspend fun FsUndoableModelContext.perform(): IOError? {
    val parent = oldAddress.path.parent() ?: return IOError.Other("Cannot rename a root")
    val model = fsModel(oldAddress) ?: return IOError.NotFound("No file system for ${oldAddress.hostId}")
    return model.moveFile(oldAddress.path, parent.child(newName), OpenMode.New)
  }
}
