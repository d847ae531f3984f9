/*
 * Finds the tree path from a workspace tree root down to the item that holds a given file-system
 * entry. The target plus the entries that ExistingParent yields from it decide which items lie on
 * the way. The root's direct children are searched first. Only under a FakeRootWorkspaceTreeItem
 * are external library items unwrapped and searched as a fallback.
 */
package fleet.frontend.filetree

import fleet.frontend.filetree.fsentry.internal.FSEntry
import noria.ClosureContext
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItem

fun expandCommand(treeRootItem : TreeItem<out WorkspaceTreeItem>, targetEntry: FSEntry?) : TreePath? {
  if (targetEntry == null) return null

  // The set includes the target itself, so an item whose combined entries contain the target also
  // counts as on the path.
  val parents = generateSequence(targetEntry, ExistingParent).toSet()

  val isInPath: (TreeItem<out WorkspaceTreeItem>) -> Boolean = {
    val rootWorkspaceItem = it.item
    if (rootWorkspaceItem is FileWorkspaceTreeItem)
      rootWorkspaceItem.combinedEntries().any { parents.contains(it) }
    else
      false
  }

  val rootPath = TreePath(treeRootItem.key, null)
  @Suppress("UNCHECKED_CAST")
  val treeChildren = (treeRootItem as TreeItem<WorkspaceTreeItem>).children(ClosureContext)

  val result = findItemInRoots(
    treeChildren.asSequence().map { child -> rootPath to child },
    isInPath, targetEntry)
  if (result != null) {
    return result.first
  }

  val rootWorkspaceItem = treeRootItem.item
  if (rootWorkspaceItem is FakeRootWorkspaceTreeItem) { // library handling
    return findItemInRoots(
      treeChildren
        .asSequence()
        .flatMap { parent ->
          parent
            .children(ClosureContext)
            .asSequence()
            .filter(ExternalLibrariesItemFilter)
            .map { child ->
              ExternalLibrariesPairMapper(parent = parent, rootPath = rootPath)(child)
            }
        }
        .flatMap(ExternalLibraryExpander)
        .flatMap(FileItemExpander),
      isInPath, targetEntry)?.first
  } else {
    return null
  }
}

private fun findItemInRoots(
  roots: Sequence<Pair<TreePath, TreeItem<out WorkspaceTreeItem>>>,
  isInPath: (item: TreeItem<out WorkspaceTreeItem>) -> Boolean,
  targetEntry: FSEntry?
): Pair<TreePath, WorkspaceTreeItem>? {
  roots.forEach { (rootPath, rootItem) ->
    if (isInPath(rootItem)) {
      // Descends greedily to the first matching child at each level with no backtracking, so a
      // root fails if that single chain misses the target.
      val targetItemPath = generateSequence(rootItem) { item ->
          item.children(ClosureContext).firstOrNull { child -> isInPath(child) }
        }.toList()
      val lastItem = targetItemPath.lastOrNull()?.item
      if (lastItem is FileWorkspaceTreeItem && lastItem.combinedEntries().contains(targetEntry)) {
        // The fold adds keys root-first, so the returned path's head is the deepest item, linking
        // back to rootPath.
        return (targetItemPath.fold(rootPath) { acc, i ->  TreePath(i.key, acc) }) to lastItem
      }
    }
  }
  return null
}
