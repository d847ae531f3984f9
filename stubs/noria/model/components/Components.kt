// Stand-in for the host IDE's component model (noria.model.components): tree paths, tree state and text input data.
package noria.model.components

import andel.editor.Editor
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentSetOf

/** A path in a tree: the item's key and the path of its parent (null at the root). */
data class TreePath(val key: Any, val parent: TreePath?)

/** Expanded paths of a tree and a path to scroll to. */
data class TreeState(
  val expansions: PersistentSet<TreePath> = persistentSetOf(),
  val scrollTo: TreePath? = null,
)

/** The text of an input and its editor state (selection, scroll request). */
data class TextInputData(
  val content: String,
  val editor: Editor,
  val maxLines: Long = Long.MAX_VALUE,
)
