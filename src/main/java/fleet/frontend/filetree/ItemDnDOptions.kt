package fleet.frontend.filetree

/**
 * How one row takes part in a files drag: the dragged rows themselves ([dropAsSibling]), and the
 * rows of the folder under the pointer, which are highlighted as one block ([dropIn]; a workspace
 * root as target also marks its bottom, [dropInBottom]). [dropAbove] / [dropBelow] say whether the
 * block continues above / below the row, so its outline joins the neighbours.
 */
internal data class ItemDnDOptions(
  val dropAsSibling: Boolean = false,
  val dropIn: Boolean = false,
  val dropInBottom: Boolean = false,
  val dropAbove: Boolean = false,
  val dropBelow: Boolean = false,
) {
  fun isDndSource(): Boolean = dropAsSibling

  fun isTargetedByDnDToRoot(): Boolean = dropIn && dropInBottom

  fun isTargetedByDnd(): Boolean = dropIn

  val hasSelectionAbove: Boolean get() = dropAbove

  val hasSelectionBelow: Boolean get() = dropBelow

  companion object {
    /** The row is neither dragged nor a drop target. */
    val none: ItemDnDOptions = ItemDnDOptions()
  }
}
