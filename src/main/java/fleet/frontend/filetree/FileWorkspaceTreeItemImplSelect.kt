package fleet.frontend.filetree

import fleet.frontend.actions.tabGroup
import fleet.frontend.actions.windowEntity
import fleet.frontend.filetree.fsentry.internal.FSDirectory
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.FSFile
import fleet.frontend.filetree.fsentry.internal.scheduleFetching
import fleet.frontend.layout.ShowOpts
import noria.model.ActionContext

internal suspend fun FileWorkspaceTreeItemImpl.selectEntry(context: ActionContext, entry: FSEntry) {
  val window = context.windowEntity
  when (entry) {
    is FSDirectory -> {
      // A directory is only scheduled for loading, using the root's fetch request.
      scheduleFetching(entry, root.fetchRequest)
    }
    is FSFile -> {
      // A file opens as a focused preview in the action's tab group and window, never reusing an
      // existing tab.
      navigate(entry, ShowOpts(entryPreview = true,
                               requestFocus = true,
                               reuseExisting = false,
                               tabGroup = context.tabGroup,
                               window = window))
    }
  }
}
