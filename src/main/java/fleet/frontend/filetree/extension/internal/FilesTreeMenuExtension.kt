/*
 * Gathers menu items from every registered extender entity into one list, and registers new
 * extenders as entities inside a database change.
 */
@file:JvmName("FilesTreeMenuExtenderKt")

package fleet.frontend.filetree.extension.internal

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import fleet.compose.theme.components.MenuItem
import noria.NoriaContext
import noria.model.ActionContext

@Composable
fun NoriaContext.filesTreeExtensionMenuItems(actionContext: ActionContext): List<MenuItem> {
  return FilesTreeMenuExtenderEntity
    .all()
    .sortedByDescending { it.priority }
    .mapNotNull {
      with(it.extender) {
        menuItems(actionContext)
      }
    }
    .flatten()
}

fun ChangeScope.filesTreeMenuExtension(extender: FilesTreeMenuExtender, priority: Int) {
  new(FilesTreeMenuExtenderEntity) {
    it[FilesTreeMenuExtenderEntity.extenderAttr] = extender
    it[FilesTreeMenuExtenderEntity.priorityAttr] = priority
  }
}
