package fleet.frontend.filetree

import fleet.frontend.ui.following.TreeFollowingKey

/**
 * Names under which a files view publishes its expansions and cursor to followers.
 */
object WorkspaceTreeKey : TreeFollowingKey {
  override val expansionsKey: String = "workspace.tree.expansions"
  override val cursorKey: String = "workspace.tree.cursor"
}
