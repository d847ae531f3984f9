/*
 * Gives the expansion for a tree path. If the path key is a FileWorkspaceItemKey whose entity is
 * an FSEntry, it returns expandCommand's result for that entry, starting from the root item. For
 * every other key it returns null.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.frontend.filetree.fsentry.internal.FSEntry
import noria.ClosureContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItem

internal class WorkspaceTreeExpandPath(val root: TreeItem<out WorkspaceTreeItem>) : (ClosureContext, TreePath) -> TreePath? {
  override fun invoke(context: ClosureContext, treePath: TreePath): TreePath? {
    // Entries that are currently being renamed in the tree are not expanded
    return (treePath.key as? FileWorkspaceItemKey)?.let { key: FileWorkspaceItemKey ->
      (entity(key.fsEntryEid) as? FSEntry)?.takeUnless { fsEntry: FSEntry ->
        entities(RenamingFileInTreeEntity.fsEntryAttr, fsEntry).isNotEmpty()
      }?.let { fsEntry: FSEntry ->
        expandCommand(root, fsEntry)
      }
    }
  }
}
