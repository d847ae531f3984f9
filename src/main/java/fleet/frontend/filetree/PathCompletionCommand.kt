package fleet.frontend.filetree

import fleet.api.FileInfo

/**
 * A request to complete the path typed in the file dialog's combobox. [selectFirstItem]: the popup
 * preselects its first suggestion (explicit requests), not after entering a folder.
 */
data class PathCompletionCommand(val text: String, val selectFirstItem: Boolean)

/**
 * Suggestions shown in the combobox popup; each item's name is the full path text to apply.
 */
data class PathCompletionResult(val items: List<FileInfo>, val selectFirstItem: Boolean)
