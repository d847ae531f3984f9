/*
 * Builds the children and sort order of file-tree items, the popup that shows project root
 * statuses, path tooltips and the rename flow. workspaceItemsChildren merges a directory's
 * existing filesystem children with this root's in-progress new-file entities, then orders them
 * through sortedFileItems. For renames, validateName checks the proposed name, and rename calls
 * performRename. rename then marks the entry with a RenamingFileInTreeEntity while it reveals the
 * new entry, and always deletes that marker afterwards. performRename either runs an undoable
 * RenamePath command when the new-undo setting is on, or runs a move or a copy-then-delete inside
 * an undo API command.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.api.OpenMode
import fleet.api.ProjectRootStatus
import fleet.api.parent
import fleet.api.resolveChild
import fleet.api.startsWith
import fleet.api.workspace.document.UndoApi
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.command
import fleet.common.settings.querySettings
import fleet.common.topology.Filesystem
import fleet.common.undo.FileViewOrigin
import fleet.common.undo.executeUndoCommand
import fleet.common.undo.newUndoEnabled
import fleet.common.undo.service
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.isInternalMode
import fleet.frontend.editor.validateNewFile
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.children
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.frontend.filetree.fsentry.internal.fileAddress
import fleet.frontend.fsd.tooltipData as pathTooltipData
import fleet.frontend.fsd.TooltipData
import fleet.frontend.icons.IconKeys
import fleet.frontend.undo.RenamePath
import fleet.frontend.user.currentUser
import fleet.frontend.util.ValidationError
import fleet.frontend.util.renameFileError
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.plugins.PluginScope
import fleet.util.text.NaturalComparator

import noria.NoriaContext
import noria.memo
import noria.ui.components.popupButton
import noria.ui.withModifier

internal fun workspaceItemsChildren(
  entry: FSEntry,
  parent: WorkspaceTreeItem,
  root: WorkspaceTreeRoot,
  showHiddenFiles: Boolean
): List<WorkspaceTreeItem> {
  // An entry that no longer exists, or that is not a directory, has no children.
  if (entry.exists().not()) return emptyList()
  if (entry !is FSDirectory) return emptyList()

  // Only new-file entities created under this same root are shown here.
  val newFileEntities: List<NewFileInTreeEntity> = entities(NewFileInTreeEntity.parentAttr, entry).filter { it.root == root }
  // Names of files that are being created right now; their in-progress items replace the real ones
  val committingFileAddresses = newFileEntities.mapNotNull { it.committingName }.toSet()
  // Real children are filtered before the placeholders are appended. Sorting happens after the
  // merge, so placeholders sit among the real entries.
  return entry.fsChildren(showHiddenFiles).map { FileWorkspaceTreeItemImpl(it, parent, root) }.filter {
    !committingFileAddresses.contains(it.name)
  }.plus(elements = newFileEntities.map { NewFileWorkspaceTreeItem(it, it.directory, parent, root) })
    .sortedFileItems()
    .toList()
}

private fun FSDirectory.fsChildren(showHiddenFiles: Boolean): Sequence<FSEntry> {
  // Entries that no longer exist are always dropped. Hidden ones are kept only when
  // showHiddenFiles is set.
  return children.asSequence().filter { it.exists() && (showHiddenFiles || !it.hidden) }
}

@Composable
fun RowScope.RootStatusTail(fileAddresses: List<fleet.api.FileAddress>, buttonStyle: ButtonStyle) {
  // Memoised map from each address to its shared root entities and their kept statuses. Ignored
  // statuses are dropped, and any status that is not Failed survives only in internal mode.
  val entryToProjectRootInfo =
    memo {
      fileAddresses.associateWith { fileAddress ->
        entities(SharedProjectRootEntity.fileAddressAttr, fileAddress)
          .associateWith {
            entities(SharedProjectRootStatusEntity.rootAttr, it)
              .filter { status ->
                status.status != ProjectRootStatus.Ignored &&
                (isInternalMode() || status.status is ProjectRootStatus.Failed)
              }
          }
      }
    }
  // The first check returns when no address has a root entity. The second returns when roots exist
  // but none has a kept status. The button therefore appears only if at least one status survives.
  if (entryToProjectRootInfo.values.all { it.isEmpty() }) return
  if (entryToProjectRootInfo.values.all { it.values.all { it.isEmpty() } }) return
  Spacer(Modifier.width(4.dp))
  RootStatusTailButton(
    internalMode = isInternalMode(),
    buttonStyle = buttonStyle,
    entryToProjectRootInfo = entryToProjectRootInfo,
  )
}

@Composable
private fun NoriaContext.RootStatusTailButton(
  internalMode: Boolean,
  buttonStyle: ButtonStyle,
  entryToProjectRootInfo: Map<fleet.api.FileAddress, Map<SharedProjectRootEntity, List<SharedProjectRootStatusEntity>>>
) {
  // Outside internal mode every kept status is Failed, so the warning icon is always used. In
  // internal mode the warning appears only if some status is Failed; otherwise the "more" icon is
  // used.
  val shouldShowWarningIcon = !internalMode || entryToProjectRootInfo.values.any { projectRootInfos ->
    projectRootInfos.values.any { statuses ->
      statuses.any { status ->
        status.status is ProjectRootStatus.Failed
      }
    }
  }
  val icon = if (shouldShowWarningIcon) IconKeys.warning else IconKeys.moreHorizontal

  val decorations = buttonStyle.decorations
  // Only the icon affix colour changes, to the tertiary text colour; the rest of the caller's
  // style is kept.
  val newStyle =
    buttonStyle.copy(
      decorations =
        decorations.copy(
          affixGlyphStyles = mapOf("icon" to theme[ThemeKeys.textTertiary])
        )
    )

  withModifier(Modifier.nonFocusable()) {
    popupButton(
      glyph = icon,
      style = newStyle) {
      // The same root entity reached from two addresses has its status lists concatenated. For
      // example, root R under A with [s1] and under B with [s2] becomes R → [s1, s2]. Roots are
      // then ordered by RootEntryComparator.
      val listOfStatuses = entryToProjectRootInfo.values
        .flatMap { it.entries }
        .groupBy({ it.key }, { it.value })
        .mapValues {
          it.value.flatten()
        }
        .entries.sortedWith(RootEntryComparator())
      fleet.compose.popup.Menu {
        for ((projectRoot, statuses) in listOfStatuses) {
          RootStatus(projectRoot, statuses)
        }
      }
    }
  }
}


/**
 * Orders items as directories first, then items other than non-directory new-file placeholders,
 * then those placeholders, with NaturalComparator breaking ties by name. For example, folder "b",
 * file "a" and a new-file placeholder "0" sort as b, a, 0.
 */
internal fun Sequence<WorkspaceTreeItem>.sortedFileItems(): Sequence<WorkspaceTreeItem> {
  // Caches isDirectory and name once per item, so they are not recomputed on every comparison.
  class SortData(val item: WorkspaceTreeItem) {
    val isDirectory: Boolean = item.isDirectory()
    val name: String = item.name
  }

  return map { SortData(it) }
    .sortedWith(
      compareBy<SortData> {
        // False sorts before true, so folders (negated to false) come before files.
        !it.isDirectory
      }.thenBy {
        it.item is NewFileWorkspaceTreeItem && !it.item.directory
      }.then { l, r ->
        NaturalComparator.compare(l.name, r.name)
      }
    ).map { it.item }
}

internal fun tooltipData(deepestEntry: FSEntry?) : TooltipData? {
  if (deepestEntry == null) return null
  // Symlinks get a "Symlink" postfix in the tooltip; other entries get none.
  val postfix = if (deepestEntry.symlinkTarget != null) "Symlink" else null
  return deepestEntry.fileAddress().pathTooltipData(postfix)
}


/**
 * Returns an error only when performRename reports one; a vanished entry or an unchanged address
 * yields null. The old address is deepestEntry's own, while the new one is a sibling of entry.
 */
internal suspend fun rename(
  deepestEntry: FSEntry,
  entry: FSEntry,
  root: WorkspaceTreeRoot,
  parent: WorkspaceTreeItem?,
  newName: String,
  subItem: Boolean = false
) : ValidationError? {
  if (!deepestEntry.exists()) return null

  val oldAddress = deepestEntry.fileAddress()
  // The `!!` throws if entry's address has no parent.
  val newAddress = entry.fileAddress().parent()!!.resolveChild(newName)

  if (oldAddress == newAddress) {
    return null
  }
  performRename(oldAddress, newAddress)?.let { return it }

  // Marks the entry as being renamed until the renamed entry is revealed
  val renamingEntity = change {
    if (deepestEntry.exists()) {
      new(RenamingFileInTreeEntity) {
        it[RenamingFileInTreeEntity.fsEntryAttr] = deepestEntry
      }
    }
    else null
  }
  try {
    // Reveals only when an entry is found at the new address. For a combined folder, the item is
    // wrapped in CombinedFolderWorkspaceTreeItem.
    reifyFsEntryForRevealingInFilesTree(newAddress)?.let { createdEntry ->
      change {
        if (createdEntry.exists()) {
          val item = FileWorkspaceTreeItemImpl(createdEntry, parent, root).let {
            when {
              subItem -> CombinedFolderWorkspaceTreeItem(createdEntry, it)
              else -> it
            }
          }
          with(root) { revealEntry(item) }
        }
      }
    }
  } finally {
    // Runs in finally, so the marker is removed even if the reveal throws or the coroutine is
    // cancelled.
    if (renamingEntity != null && renamingEntity.exists()) {
      change {
        delete(renamingEntity)
      }
    }
  }

  return null
}

private suspend fun performRename(
  oldAddress: FileAddress,
  newAddress: FileAddress
) : ValidationError? {
  // A target with no parent path is rejected before any host or undo handling.
  newAddress.path.parent() ?: return ValidationError("Cannot create file outside root")

  // require throws IllegalArgumentException when the hosts or the parent directories differ.
  // RenamePath receives only the new name.
  if (querySettings(newUndoEnabled, null)) {
    require(oldAddress.hostId == newAddress.hostId) {
      "Host mismatch"
    }
    require(oldAddress.path.parent() == newAddress.path.parent()) {
      "Rename path mismatch"
    }
    executeUndoCommand(RenamePath(oldAddress, newAddress.path.name), FileViewOrigin)
    return null
  }

  val api = service(UndoApi)?.api
  return api.command(currentUser(), "Rename File") {
    if (oldAddress.hostId == newAddress.hostId) {
      // Within one host this is a single move; a non-null failure is mapped through
      // renameFileError.
      val result = fsModel(oldAddress)!!.moveFile(oldAddress.path, newAddress.path, OpenMode.New)?.let { renameFileError(it) }
      result
    }
    else {
      // Across hosts: copy to the target host, then delete the source
      val sourceFs = Filesystem.lookup(oldAddress.hostId)!!
      val copyResult = fsModel(newAddress)!!.copyFromOther(
        sourceFs,
        oldAddress.path,
        newAddress.path,
        OpenMode.New,
      )?.let { renameFileError(it) }
      // The source is deleted only after a successful copy, so a failed copy leaves the source in
      // place.
      if (copyResult != null) {
        copyResult
      }
      else {
        fsModel(oldAddress)!!.deleteDirectoryRecursively(oldAddress.path)?.let { renameFileError(it) }
      }
    }
  }
}

internal fun validateName(
  deepestEntry: FSEntry,
  entry: FSEntry,
  newName: String,
  directory: Boolean
): ValidationError? {
  // Returns null (no error) when the parent or the target address cannot be resolved.
  val parent = entry.parent ?: return null
  val newAddress = parent.fileAddress() ?: return null
  val newFileAddress = newAddress.resolveChild(newName) ?: return null
  return when {
    // For example, renaming folder /a to /a/b is rejected, while a target equal to /a falls
    // through to validateNewFile.
    deepestEntry.fileAddress() != newFileAddress && newFileAddress.startsWith(deepestEntry.fileAddress()) -> ValidationError("Cannot move folder into itself")
    else ->
      validateNewFile(
        newFileAddress,
        newName,
        directory,
      ) {
        // Reports true only when some entry other than deepestEntry already occupies the target,
        // so keeping the current name is not counted as a clash.
        val result = entryByFileAddress(newFileAddress)
          ?.let { it != deepestEntry } ?: false
        result
      }
  }
}

/**
 * When editing ends with a valid, changed name, launches performRename in a saga on pluginScope.
 * Unlike rename, it creates no renaming marker and reveals nothing.
 */
internal fun cancelRename(performRename: Boolean, newName: String?, deepestEntry: FSEntry, entry: FSEntry, pluginScope: PluginScope) {
  if (performRename && newName != null && deepestEntry.exists()) {
    if (validateName(deepestEntry, entry, newName, deepestEntry is FSDirectory) == null) {

      val oldAddress = deepestEntry.fileAddress()
      val newAddress = entry.fileAddress().parent()!!.resolveChild(newName)

      if (oldAddress != newAddress) {
        pluginScope.saga {
          performRename(oldAddress, newAddress)
        }
      }
    }
  }
}
