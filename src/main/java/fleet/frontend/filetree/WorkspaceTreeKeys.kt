/*
 * Declares the test-data keys for the workspace tree under the "workspace.tree" prefix. They
 * expose the project name, the root item, the tree model and the focus node, plus two cell keys
 * that are built directly with TestDataKey.
 */
package fleet.frontend.filetree

import androidx.compose.ui.layout.LayoutCoordinates
import noria.ui.components.tree.TreeModel
import noria.ui.core.FocusNode
import noria.ui.core.TestDataKey
import noria.ui.core.TestDataKeys

internal object WorkspaceTreeKeys : TestDataKeys("workspace.tree") {
  val projectName = key<String>("project.name")

  val projectItem = key<WorkspaceRootTreeItem>("project.item")

  val treeModel = key<TreeModel<WorkspaceTreeItem>>("model")

  val treeFocus = key<FocusNode>("focus")

  val cellEntityLayoutCoordinates = TestDataKey<LayoutCoordinates>("cell.entity.layout.coordinates")

  val cellAppeared = TestDataKey<Unit>("cell.appear")
}
