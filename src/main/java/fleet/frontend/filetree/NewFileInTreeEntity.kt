package fleet.frontend.filetree

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.Os
import fleet.api.isWindows
import fleet.frontend.filetree.fsentry.internal.FSEntry
import fleet.frontend.filetree.fsentry.internal.fileAddress

/**
 * Placeholder row of a file or folder being created under [parent] in one tree ([root]). At most one
 * per root; it goes away with its parent entry.
 */
data class NewFileInTreeEntity(override val eid: Int) : Entity {

  companion object : EntityType<NewFileInTreeEntity>(NewFileInTreeEntity::class, ::NewFileInTreeEntity) {
    val rootAttr = requiredTransient<WorkspaceTreeRoot>("root")
    val hostIdAttr = requiredTransient<HostId>("hostId")
    val osAttr = requiredTransient<Os>("os")
    val parentAttr = optionalRef<FSEntry>("parent", RefFlags.CASCADE_DELETE_BY)
    val directoryAttr = requiredTransient<Boolean>("directory")

    /**
     * Name being written to disk right now; the real entry of that name is hidden meanwhile.
     */
    val committingNameAttr = optionalTransient<String>("committingName")
  }

  val root: WorkspaceTreeRoot by rootAttr
  val hostId: HostId by hostIdAttr
  val os: Os by osAttr
  val parent: FSEntry? by parentAttr
  val directory: Boolean by directoryAttr
  val committingName: String? by committingNameAttr

  /**
   * Address that [newName] names, relative to the parent folder: "a/b/c" goes two folders down,
   * ".." goes up. Null when the parent is gone or the name leads above the file system root.
   */
  fun fileAddress(newName: String): FileAddress? {
    val parentEntry = parent ?: return null
    var path = parentEntry.fileAddress().path
    val separators = if (os.isWindows) charArrayOf('/', '\\') else charArrayOf('/')
    for (component in newName.split(*separators)) {
      when (component) {
        "", "." -> Unit
        ".." -> path = path.parent() ?: return null
        else -> path = path.child(component)
      }
    }
    return FileAddress(hostId, path)
  }
}
