/*
 * Supplies a new default TreeState each time it is invoked, for initializing tree state.
 */
package fleet.frontend.filetree

import noria.model.components.TreeState

internal object WorkspaceTreeStateInit : () -> TreeState {
  override fun invoke(): TreeState {
    return TreeState()
  }
}
