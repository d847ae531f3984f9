// Stand-in for the host IDE's frontend utilities: validation errors and messages for failed file operations.
package fleet.frontend.util

import fleet.api.IOError

/** Why a typed name or path cannot be used; shown under the input. */
data class ValidationError(val message: String) {
  constructor(error: ValidationError) : this(error.message)

  override fun toString(): String = message
}

private fun describe(error: IOError): String = when (error) {
  is IOError.FileAlreadyExists -> "A file or folder with this name already exists"
  is IOError.NotFound -> "The file or folder does not exist"
  is IOError.AccessDenied -> "Access denied"
  is IOError.NotDirectory -> "Not a folder"
  is IOError.DirectoryNotEmpty -> "The folder is not empty"
  is IOError.Other -> error.message.ifBlank { "Input/output error" }
}

/** The message for a failed read or write of a file. */
fun fileError(error: IOError): ValidationError = ValidationError(describe(error))

/** The message for a failed rename or move. */
fun renameFileError(error: IOError): ValidationError? = ValidationError("Cannot rename: ${describe(error)}")

/** The message for a folder that could not be created. */
fun IOError.creatNewFolderError(): String? = "Cannot create folder: ${describe(this)}"
