// Stand-in for the host IDE's file-type statistics events (the stand-in host reports nothing).
package fleet.frontend.editor.scratch

object FileTypesReports {
  /** The event "a file of some extension was created". */
  val extensionDefinedEvent: String = "file.extension.defined"

  enum class Source { FILE }

  enum class Origin { NEW_FILE_CREATION }
}
