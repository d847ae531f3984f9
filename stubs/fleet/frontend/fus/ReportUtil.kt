// Stand-in for the host IDE's usage statistics helpers.
package fleet.frontend.fus

import fleet.api.FileAddress
import fleet.api.extension

object ReportUtil {
  /** The file type as statistics name it: the extension, or "unknown". */
  fun getFileType(address: FileAddress): String = address.extension ?: "unknown"
}
