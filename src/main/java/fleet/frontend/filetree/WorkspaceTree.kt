/*
 * Renders the workspace file tree tab from all shared workspace roots. workspaceView wraps every
 * root in one fake root item and turns it into a TreeItem with treeItem. treeItem then builds
 * child TreeItems lazily through its child factory, passing the same FilesTreeOptions down. When
 * there are no roots, a placeholder is shown instead, and its message depends on whether an AI
 * project template or a usable filesystem is available.
 */
package fleet.frontend.filetree

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.api.Os
import fleet.common.ai.aiProjectTemplateAvailable
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.all
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.LocalPluginScope
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.layout.defaultTabPlaceholder
import fleet.kernel.isShared
import noria.NoriaContext
import noria.getCurrent
import noria.memo
import noria.model.ActionTag
import noria.model.UniqueDataKey
import noria.remember
import noria.model.components.TreePath
import noria.ui.components.tree.TreeItem
import noria.ui.components.tree.TreeItemOpts
import noria.ui.core.ActionContextCollector
import noria.ui.core.actionContextCollector
import noria.ui.withModifier

internal val dragScrollIncrement: Dp = 4.dp
private val dragScrollAreaHeight: Dp = 40.dp

@Composable
fun NoriaContext.workspaceView(workspaceTreeTabEntity: WorkspaceTreeTabEntity) {
  val roots = SharedWorkspaceRootEntity.all()
  // The third flag is true only when more than one root exists, so a single root gives false.
  val filesTreeOptions = FilesTreeOptions(true, true, roots.size > 1)
  val pluginScope = getCurrent(LocalPluginScope)
  val root = memo { FakeRootWorkspaceTreeItem(roots, workspaceTreeTabEntity, pluginScope) }
  val rootTreeItem = memo { root.treeItem(filesTreeOptions) }
  withModifier(Modifier.background(theme[ThemeKeys.islandBackground])) {
    if (roots.isEmpty()) {
      workspaceNoRoots()
    }
    else {
      workspaceTree(rootTreeItem, filesTreeOptions, roots, workspaceTreeTabEntity)
    }
  }
}

internal val IN_EMPTY_SPACE: UniqueDataKey<Unit> = UniqueDataKey("in-empty-space")


/**
 * Maps a workspace item onto a TreeItem. The fifth argument is true only for expandable items that
 * are not the fake root. Workspace roots also need collapsableRoots set, so with that option false
 * a workspace root stays expandable but gets false here. Children are built by calling treeItem
 * again with the same options.
 */
internal fun WorkspaceTreeItem.treeItem(filesTreeOptions: FilesTreeOptions): TreeItem<WorkspaceTreeItem> {
  // Row height class: the fake root, a workspace root, or an ordinary entry
  val heightKey = when {
    this is FakeRootWorkspaceTreeItem -> 0
    this is WorkspaceRootTreeItem -> 2
    else -> 1
  }

  return TreeItem(
    key,
    this,
    heightKey,
    expandable,
    expandable && this !is FakeRootWorkspaceTreeItem && (this !is WorkspaceRootTreeItem || filesTreeOptions.collapsableRoots),
    this is WorkspaceRootTreeItem,
    this is NewFileWorkspaceTreeItem,
    this !is FakeRootWorkspaceTreeItem,
    { _, child: WorkspaceTreeItem -> child.treeItem(filesTreeOptions) },
    TreeItemChildren(this, filesTreeOptions),
    TreeItemExpand(this),
    name,
    @Composable { ctx: NoriaContext, path: TreePath, opts: TreeItemOpts -> TreeItemRender(this@treeItem, filesTreeOptions)(ctx, path, opts) },
    indent = TreeItemIndent(filesTreeOptions),
  )
}

@Composable
private fun NoriaContext.workspaceNoRoots() {
  // True when at least one filesystem is both non-imaginary and shared. One such filesystem among
  // several imaginary ones is enough.
  val hasFsService = Filesystem.all().any { it.os != Os.Imaginary && it.provider.isShared() }
  // The same remembered collector is used both for the AI text and for the placeholder modifier,
  // so the two share one action context.
  val actionContextCollector = remember { ActionContextCollector() }
  defaultTabPlaceholder(
    IconKeys.folder,
    "Files",
    when {
      // The AI template check comes first, so it wins even when a shared filesystem exists.
      aiProjectTemplateAvailable() -> buildThemedAnnotatedString {
        noRootsText(actionContextCollector)(this)
      }
      hasFsService -> "Open folder or clone Git repository to generate a workspace for you"
      else -> "Cannot find a file system.\nPlease check your workspace setup."
    },
    Modifier.actionContextCollector(actionContextCollector),
  ) {
    Row {
      NoRootsRowContent(hasFsService)
    }
  }
}
