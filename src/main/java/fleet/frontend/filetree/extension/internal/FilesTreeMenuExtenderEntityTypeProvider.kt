/*
 * Registers the menu-extender entity type with the database so its attributes can be used.
 */
package fleet.frontend.filetree.extension.internal

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object FilesTreeMenuExtenderEntityTypeProvider : EntityTypeProvider {
  override fun getEntityTypes(): List<EntityType<*>> = listOf(FilesTreeMenuExtenderEntity)
}
