// Stand-in for the host IDE's navigation: context files, navigation data, navigating to files and views.
package fleet.frontend.navigation

import fleet.api.FileAddress
import fleet.api.FileLocation
import fleet.frontend.editor.HostEditor
import fleet.frontend.layout.HostFocus
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.navigation.common.api.ViewLocation
import fleet.navigation.common.api.ViewTypeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import noria.model.Action
import noria.model.ActionId
import noria.model.DataKey
import noria.model.buildAction

enum class ContextFileType { Directory, File, Unknown }

/** A file an action acts on, and what kind of entry it is. */
data class ContextFile(val fileAddress: FileAddress, val fileType: ContextFileType)

/** A place in a file to navigate to. */
data class NavigationLocation(val fileAddress: FileAddress, val offset: Long = 0L)

fun navigationLocation(fileAddress: FileAddress): NavigationLocation = NavigationLocation(fileAddress)

fun FileLocation.navigationLocation(): NavigationLocation = navigationLocation(fileAddress)

/** The location of a file view (an editor). */
data class FileViewLocation(val location: NavigationLocation)

/** The view type of files: the editor pane. */
val fileViewId: ViewTypeId<FileViewLocation> = ViewTypeId("file")

/** How an existing view goes to a location. */
interface Navigation {
  suspend fun CoroutineScope.navigate()
}

enum class ViewNavigationPolicy {
  NAVIGATE_IT_EXISTING_TAB_IN_ANY_TAB_GROUPS,
}

enum class NavigationActionId(val id: ActionId) {
  NavigateInSplit(ActionId("navigate-in-split")),
}

/**
 * Where the focused item leads: the view locations that [navigation] (or [navigate]) computes when
 * the user opens it.
 */
class NavigationData(
  val restorable: Boolean = true,
  val requestFocus: Boolean = true,
  val navigate: (suspend () -> List<ViewLocation<*>>)? = null,
  val openViewMaximized: Boolean = false,
  val navigation: (suspend () -> List<ViewLocation<*>>)? = null,
) {
  suspend fun locations(): List<ViewLocation<*>> = (navigation ?: navigate)?.invoke().orEmpty()
}

object NavigationDataKeys {
  val navigationData = DataKey<NavigationData>("navigationData")
}

/** Options the host hands to a dialog renderer. */
data class RenderOptions(val window: WindowEntity?)

/** What a navigation opened: the file now shown in the editor pane. */
class NavigationResult(val fileAddress: FileAddress)

/** Opens [fileAddress] in the editor pane. */
suspend fun navigate(fileAddress: FileAddress, offset: Long = 0L, showOpts: ShowOpts = ShowOpts()): NavigationResult? {
  if (!HostEditor.open(fileAddress, preview = showOpts.entryPreview)) return null
  if (showOpts.requestFocus) {
    HostFocus.focusedView.value = null
    HostFocus.editorFocused.value = true
  }
  return NavigationResult(fileAddress)
}

/** Shows [location]: a file in the editor pane, or a location in a view of the plug-ins. */
suspend fun navigate(location: ViewLocation<*>, showOpts: ShowOpts = ShowOpts()): NavigationResult? {
  val target = location.location
  if (target is FileViewLocation) {
    return navigate(target.location.fileAddress, target.location.offset, showOpts)
  }
  HostViews.navigate(location, showOpts)
  return null
}

/** The host's action behind "Open in Split": the stand-in has one editor pane, so it opens the locations there. */
fun navigateInSplitAction(): Action =
  buildAction(NavigationActionId.NavigateInSplit.id, "Open in Split") {
    val data = required(NavigationDataKeys.navigationData)
    callback {
      val navigationData = getValue(data)
      coroutineScope.launch {
        navigationData.locations().forEach { navigate(it, ShowOpts(requestFocus = navigationData.requestFocus)) }
      }
    }
  }
