/*
 * Change callback that removes the given deleting-file entity from the database when the change
 * scope applies it.
 */
package fleet.frontend.filetree

import com.jetbrains.rhizomedb.ChangeScope

internal class DeleteEntityChange(private val deletingEntity: DeletingFileInTreeEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeAsync: ChangeScope) {
    changeAsync.delete(deletingEntity)
  }
}
