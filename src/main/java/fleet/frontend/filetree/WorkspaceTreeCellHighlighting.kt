package fleet.frontend.filetree

/**
 * What colours a file row: VCS status in the files view, hidden-file dimming in the file dialog.
 */
enum class WorkspaceTreeCellHighlighting {
  DEFAULT,
  FILE_ATTRIBUTES,
}
