/*
 * Returns a builder for a tertiary-coloured prompt with an AI Assistant link in the middle.
 * Clicking the link performs the file-tree AI project entry action.
 */
package fleet.frontend.filetree

import androidx.compose.ui.text.LinkAnnotation

import fleet.compose.theme.components.ThemedAnnotatedStringBuilder
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.ai.AiProjectEntryPointAction

import noria.model.performAction
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator
import noria.ui.events.HandlerScope

internal fun noRootsText(actionContextCollector: ActionContextCollector): ThemedAnnotatedStringBuilder.() -> Unit = {
  text("Open folder, clone Git repository,\nor ", color = theme[ThemeKeys.textTertiary])
  aiLink(
    text = "use the AI Assistant",
    link = LinkAnnotation.Clickable("aiProject") { link ->
      if (link is LinkAnnotation.Clickable && link.tag == "aiProject") {
        // The tag check above ignores other clickables. Each click builds a new mouse-initiated
        // HandlerScope from the collector, and the action is performed on that scope's action
        // context.
        val handlerScope = HandlerScope(actionContextCollector = actionContextCollector, initiator = Initiator.MouseEvent)
        handlerScope.actionContext.performAction(AiProjectEntryPointAction.FileTree.id)
      }
    },
  )
  text(" to generate a workspace for you", color = theme[ThemeKeys.textTertiary])
}
