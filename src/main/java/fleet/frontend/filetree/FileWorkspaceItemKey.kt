package fleet.frontend.filetree

/**
 * Tree key of a file system item: the eid of its FSEntry, stable across renames and rebuilds.
 */
data class FileWorkspaceItemKey(val fsEntryEid: Int)
