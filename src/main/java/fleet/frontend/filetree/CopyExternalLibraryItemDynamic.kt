package fleet.frontend.filetree

import fleet.kernel.plugins.PluginScope
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import noria.model.PresenterScope
import noria.model.Requirement
import noria.windowManagement.api.WindowManager

/**
 * Presenter of Copy on external library nodes ("External Libraries" and the libraries), which have
 * no file to copy: it copies their names as text, one per line. For any other target it offers
 * nothing, so Copy falls through to copying files.
 */
internal fun PresenterScope.copyExternalLibraryItemDynamic(
  targetItems: Requirement<List<WorkspaceTreeItem>>,
  pluginScope: PluginScope,
  onConfirm: () -> Unit,
  windowManager: Requirement<WindowManager>,
) {
  val items = getValue(targetItems)
  if (items.isEmpty() || items.any { it !is ExternalLibraryTreeItem && it !is ExternalLibrariesTreeItem }) return
  val text = items.joinToString("\n") { it.name }
  callback {
    // Read here so the action is offered only inside a window.
    getValue(windowManager)
    // No system clipboard (a headless host) leaves nothing to copy to.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    onConfirm()
  }
}
