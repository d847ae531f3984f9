package fleet.frontend.filetree

/**
 * How a tree of workspace items behaves: the files view passes (true, true, roots > 1), the file
 * dialog (allowFile, false, true).
 */
data class FilesTreeOptions(
  /** Files are listed and can be chosen; otherwise only folders. */
  val allowFiles: Boolean,
  /** Moving the selection opens (navigates to) the selected item. */
  val allowNavigation: Boolean,
  /** Top-level roots get a toggle and can be collapsed. */
  val collapsableRoots: Boolean,
)
