/*
 * Defines the mixin shared by file-tree entities: its companion declares the parent, key, name,
 * hidden and symlink-target attributes, and the interface getters read them from the entity.
 * FSDirectory passes this companion to its EntityType, so directories expose these getters too.
 */
package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer

interface FSEntry : Entity {
  val parent: FSDirectory?
    get() = getOptional(parentAttr)
  /**
   * Null when no key is set, since keyAttr is optional.
   */
  val key: Pair<Int, String>?
    get() = getOptional(keyAttr)
  val name: String
    get() = getRequired(nameAttr)
  val hidden: Boolean
    get() = getRequired(hiddenAttr)
  val symlinkTarget: SymlinkTargetEntity?
    get() = getOptional(symlinkTargetAttr)

  companion object : Mixin<FSEntry>(FSEntry::class) {
    val parentAttr = optionalRef<FSDirectory>("parent", RefFlags.CASCADE_DELETE_BY)
    // UNIQUE indexing on the key pair, as the flag names.
    val keyAttr = optionalValue<Pair<Int, String>>(
      "key",
      PairSerializer(Int.serializer(), String.serializer()),
      Indexing.UNIQUE
    )
    val nameAttr = requiredValue<String>("name", String.serializer())
    val hiddenAttr = requiredValue<Boolean>("hidden", Boolean.serializer())
    // The stored attribute name is "symlikTarget", which differs from the property name.
    val symlinkTargetAttr = optionalRef<SymlinkTargetEntity>("symlikTarget", RefFlags.CASCADE_DELETE)
  }
}
