/*
 * Cancels a pending tree deletion: it stops the entity's job if the entity still exists, then
 * queues an async change that deletes the entity.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.takeIfExists

import fleet.kernel.plugins.PluginScope

internal class CancelDeletionClick(
  private val deletingEntity: DeletingFileInTreeEntity,
  private val pluginScope: PluginScope,
) : () -> Unit {
  override fun invoke() {
    deletingEntity.takeIfExists()?.job?.cancel()
    pluginScope.changeAsync(DeleteEntityChange(deletingEntity))
  }
}
