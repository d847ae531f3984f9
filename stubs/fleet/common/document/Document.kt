// Stand-in for the host IDE's document model: the file an editor's document belongs to.
package fleet.common.document

import fleet.api.FileAddress

/** A text document shown in an editor; [fileAddress] is null for a document without a file. */
class Document(val fileAddress: FileAddress?)

/** The link of a document to the file it was opened from. */
data class DocumentFileEntity(val fileAddress: FileAddress)

val Document.documentFileEntity: DocumentFileEntity? get() = fileAddress?.let(::DocumentFileEntity)
