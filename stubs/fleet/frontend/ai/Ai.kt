// Stand-in for the host IDE's AI assistant entry points (no AI in the stand-in host).
package fleet.frontend.ai

import noria.model.ActionId

enum class AiProjectEntryPointAction(val id: ActionId) {
  FileTree(ActionId("ai.project.entry.file-tree")),
}
