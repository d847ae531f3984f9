/*
 * Backs a placeholder row in the file tree where the user types the name of a new file or
 * directory. Both rename and cancelRename create the item through performCreating, which marks the
 * placeholder entity with committingNameAttr while the body runs. On success the placeholder is
 * deleted, and the mark is cleared afterwards if the entity still exists. rename can also open an
 * editor with a template chooser and reveals the created entry, while cancelRename creates in a
 * saga and then deletes the placeholder.
 */
package fleet.frontend.filetree

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.exists
import fleet.api.name
import fleet.api.unwrap
import fleet.api.workspace.document.UndoApi
import fleet.common.document.documentFileEntity
import fleet.common.fs.command
import fleet.common.log
import fleet.common.topology.Filesystem
import fleet.common.undo.service
import fleet.frontend.editor.createNewFile
import fleet.frontend.editor.editorLayouts
import fleet.frontend.editor.scratch.FileTypesReports
import fleet.frontend.editor.validateNewFile
import fleet.frontend.filetree.fsentry.internal.entryByFileAddress
import fleet.frontend.fsd.TooltipData
import fleet.frontend.fus.ReportUtil
import fleet.frontend.language.languageByFileName
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.navigate
import fleet.frontend.template.fileTemplates
import fleet.frontend.template.openFileTemplateChooser
import fleet.frontend.user.currentUser
import fleet.frontend.util.ValidationError
import fleet.frontend.util.creatNewFolderError
import fleet.frontend.util.fileError
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.util.Os
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItemOpts

/**
 * Renders nothing itself and has no children; its key is the placeholder entity's eid.
 */
data class NewFileWorkspaceTreeItem(
  private val entity: NewFileInTreeEntity,
  val directory: Boolean,
  private val _parent: WorkspaceTreeItem,
  override val root: WorkspaceTreeRoot,
) : WorkspaceTreeItem {

  override val key = entity.eid
  override val name = ""
  override var tooltip: (() -> TooltipData)? = null
  override val expandable = directory
  override val writable = true
  override var allowCreateChild: Boolean = false

  override val parent: WorkspaceTreeItem
    get() = _parent

  override val children: List<WorkspaceTreeItem>
    get() = listOf()

  private val pluginScope: PluginScope
    get() = findPluginScope(FilesTreePlugin)

  @Composable
  override fun NoriaContext.render(treePath: TreePath, treeItemOpts: TreeItemOpts) {}

  override suspend fun rename(newName: String): ValidationError? {
    // A placeholder that is already gone yields no error and creates nothing.
    if (!entity.exists()) return null
    // A null address is reported as a location outside the root.
    val address = entity.fileAddress(newName) ?: return ValidationError("Cannot create file outside root")
    // A trailing '/' (or '\\' on Windows) forces a directory even for a file placeholder, so
    // "src/" creates a directory named src.
    if (shouldCreateDirectory(newName)) {
      val isDirExist = Filesystem.lookup(address.hostId)?.exists(address.path) == true
      // An existing path is reported as FileAlreadyExists and nothing is created.
      if (isDirExist) return fileError(IOError.FileAlreadyExists(""))
      performCreating(address) {
        val undoApi = service(UndoApi)?.api
        val currentUserId = currentUser()
        // Runs as an undoable command labelled "Create Directory"; a non-null result becomes a
        // folder error message and then a ValidationError, which is returned early and skips the
        // reveal step.
        command(undoApi, currentUserId, "Create Directory") {
          fsModel(address)?.createDirectoryAll(address.path)
        }
          ?.creatNewFolderError()
          ?.let { ValidationError(it) }
      }?.let { return it }
    }
    else {
      // A failed creation returns its error before logging, navigation or reveal.
      performCreating(address) { createNewFile(address) }?.let { return it }
      log(FileTypesReports.extensionDefinedEvent, FileTypesReports.Source.FILE, ReportUtil.getFileType(address), FileTypesReports.Origin.NEW_FILE_CREATION)
      if (root.openEditorForNewFile) {
        // Opens the file at offset 0 in the last focused window; templates are offered only when
        // navigation yields exactly one editor layout.
        navigate(address, 0L, ShowOpts(window = lastFocusedWindow()))?.editorLayouts()?.singleOrNull()?.editor
          ?.let { editor ->
            val languageId = address.languageByFileName()?.languageId
            if (fileTemplates(languageId, editor.document.documentFileEntity?.fileAddress).isNotEmpty()) {
              // The editor is checked again inside the change because it may have closed since
              // navigation.
              change { if (editor.exists()) openFileTemplateChooser(editor) }
            }
          }
      }
    }
    // Reveal runs only when an fs entry can be built and still exists inside the change.
    reifyFsEntryForRevealingInFilesTree(address)?.let { createdEntry ->
      change {
        if (createdEntry.exists()) {
          root.run {
            revealEntry(FileWorkspaceTreeItemImpl(createdEntry, this@NewFileWorkspaceTreeItem.parent, this@NewFileWorkspaceTreeItem.root))
          }
        }
      }
    }
    // Null signals a successful creation.
    return null
  }

  override fun cancelRename(newName: String?, performRename: Boolean) {
    // Creates only when asked to, with a name, a live placeholder and a name that passes
    // validation.
    if (performRename && newName != null && entity.exists() && validateName(newName) == null) {
      entity.fileAddress(newName)?.let { address ->
        pluginScope.saga {
          if (shouldCreateDirectory(newName)) {
            performCreating(address) {
              Filesystem.lookup(address.hostId)?.createDirectoryAll(address.path)?.unwrap()
              // Returning null makes performCreating treat the creation as successful and delete
              // the placeholder.
              null
            }
          }
          else {
            performCreating(address) { createNewFile(address) }
          }
        }
      }
    }
    // The placeholder is deleted whether or not creation was requested.
    pluginScope.changeAsync {
      if (entity.exists()) {
        delete(entity)
      }
    }
  }

  private fun shouldCreateDirectory(newName: String) = directory || newName.endsWith('/') || (Os.INSTANCE.isWindows && newName.endsWith('\\'))

  /**
   * Call [body] for creating file or directory.
   * If body returns an error, we assume the creation was not successful and revert renaming of entity
   */
  private suspend fun performCreating(fileAddress: FileAddress, body: suspend CoroutineScope.() -> ValidationError?): ValidationError? {
    try {
      change {
        // The committing name is set only while no tree entry exists yet at the target address.
        if (entity.exists() && fleet.frontend.filetree.fsentry.internal.entryByFileAddress(fileAddress) == null) {
          set(entity, NewFileInTreeEntity.committingNameAttr, fileAddress.name)
        }
      }

      // coroutineScope waits for every coroutine started by body before the result is checked.
      val error = coroutineScope(body)

      // On error the placeholder stays, so the user can correct the name.
      if (error == null) {
        change { delete(entity) }
      }
      return error
    }
    finally {
      // Runs after success, error or cancellation alike.
      change {
        if (entity.exists()) {
          set(entity, NewFileInTreeEntity.committingNameAttr, null)
        }
      }
    }
  }

  override fun validateName(newName: String): ValidationError? {
    val path = entity.fileAddress(newName)
               ?: return ValidationError("Cannot create file outside root")
    // Existence is judged by whether the tree already holds an entry at that address.
    return validateNewFile(path, newName, entity.directory) {
      entryByFileAddress(path) != null
    }
  }

  /**
   * Placeholder rows take no action on confirm, expand or select.
   */
  override fun confirm(context: ActionContext) {

  }

  override fun expand(context: ActionContext) {

  }

  override suspend fun select(context: ActionContext) {}
}
