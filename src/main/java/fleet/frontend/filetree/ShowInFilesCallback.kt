/*
 * Navigates the workspace tree view to the first context file and opens it in the required window.
 * Files after the first are ignored, and an empty list leads to no navigation. In every case the
 * callback returns Propagate.STOP, so the event goes no further.
 */
package fleet.frontend.filetree

import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.ContextFile
import fleet.frontend.navigation.navigate
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.frontend.api.WorkspaceTreeLocation
import fleet.navigation.frontend.api.workspaceTreeViewTypeId
import fleet.frontend.layout.ShowOpts
import noria.model.PerformScope
import noria.model.Propagate
import noria.model.Requirement

internal class ShowInFilesCallback(private val fileAddressKey: Requirement<List<ContextFile>>,
                                   private val pluginScope: PluginScope,
                                   private val window: Requirement<WindowEntity>
) : Function1<PerformScope, Unit> {
  override fun invoke(scope: PerformScope): Unit = scope.run {
    val fileAddress = getValue(fileAddressKey).firstOrNull()?.fileAddress
    if (fileAddress != null) {
      pluginScope.saga {
        // The target window is read inside the saga and passed through ShowOpts.
        navigate(ViewLocation(workspaceTreeViewTypeId, WorkspaceTreeLocation.FileAddress(fileAddress)), ShowOpts(window = getValue(window)))
      }
    }
    Propagate.STOP
  }
}
