package fleet.frontend.filetree

import fleet.frontend.filetree.chooser.FileDialogEntityTypeProvider
import fleet.frontend.filetree.extension.internal.FilesTreeMenuExtenderEntityTypeProvider
import fleet.frontend.filetree.fsentry.internal.FSDEntityTypeProvider
import fleet.frontend.filetree.fsentry.internal.frontendFsWorkers
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.entityTypes

/**
 * The plug-in entry of the module: the "Files" tool and the file dialog. Loading it registers the
 * module's entity types, the workers that mirror the file system, the Files view type with its
 * settings, the tree actions and the file dialog.
 */
object FilesTreePlugin : Plugin {
  override fun ContributionScope.load() {
    entityTypes(
      FSDEntityTypeProvider,
      FilesTreeMenuExtenderEntityTypeProvider,
      FilesTreeEntityTypeProvider,
      FileDialogEntityTypeProvider,
    )
    frontendFsWorkers()
    workspaceTreeViewExt()
    fileTreeActions(contributorScope)
    registerWorkspaceTreeActionIds()
    fileDialogExt()
    registerFileDialogActionIds()
  }
}
