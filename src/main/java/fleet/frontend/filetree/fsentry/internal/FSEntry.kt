package fleet.frontend.filetree.fsentry.internal

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer

/**
 * name and hidden are read with getRequired, so an entity lacking either fails on access.
 */
internal interface FSEntry : Entity {
  val parent: FSDirectory?
    get() = getOptional(ParentAttr)
  val key: Pair<Int, String>?
    get() = getOptional(KeyAttr)
  val name: String
    get() = getRequired(NameAttr)
  val hidden: Boolean
    get() = getRequired(HiddenAttr)
  val symlinkTarget: SymlinkTargetEntity?
    get() = getOptional(SymlinkTargetAttr)

  companion object : Mixin<FSEntry>(FSEntry::class) {
    // Deleting the parent directory also deletes this entry.
    val ParentAttr = optionalRef<FSDirectory>("parent", RefFlags.CASCADE_DELETE_BY)
    // The unique index means no two entries can hold the same key pair. The key itself may be
    // absent.
    val KeyAttr = optionalValue<Pair<Int, String>>(
      "key",
      PairSerializer(Int.serializer(), String.serializer()),
      Indexing.UNIQUE
    )
    val NameAttr = requiredValue<String>("name", String.serializer())
    val HiddenAttr = requiredValue<Boolean>("hidden", Boolean.serializer())
    // Deleting this entry also deletes its symlink target entity.
    val SymlinkTargetAttr = optionalRef<SymlinkTargetEntity>("symlikTarget", RefFlags.CASCADE_DELETE)
  }
}
