/*
 * Returns the given file view locations unchanged, typed as a list of view locations of any kind.
 */
package fleet.frontend.filetree

import fleet.frontend.navigation.FileViewLocation
import fleet.navigation.common.api.ViewLocation
import noria.model.ActionContext

internal suspend fun ActionContext.fileViewLocations(
  viewLocation: List<ViewLocation<FileViewLocation>>
): List<ViewLocation<*>> = viewLocation
