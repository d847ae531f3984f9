// Stand-in for the host IDE's file presentation: path tooltips and file icons.
package fleet.frontend.fsd

import fleet.api.FileAddress
import fleet.api.extension
import fleet.compose.theme.IconKey
import fleet.frontend.icons.IconKeys

/** What a path tooltip shows: the path, an optional note after it and an optional error header before it. */
data class TooltipData(
  val fileAddress: FileAddress?,
  val path: String,
  val postfix: String? = null,
  val errorMessageHeader: String? = null,
) {
  /** The tooltip as one text. */
  val text: String get() = listOfNotNull(errorMessageHeader, path, postfix).joinToString(" ")
}

fun tooltipData(fileAddress: FileAddress): TooltipData = TooltipData(fileAddress, fileAddress.path.joinToString())

fun FileAddress.tooltipData(postfix: String?): TooltipData = TooltipData(this, path.joinToString(), postfix)

/** The icon of a file, by its extension. */
fun fileIcon(address: FileAddress): IconKey = iconByExtension(address.extension)

/** The icon of a file named [name] (at [path], when known), by its extension. */
fun fileIcon(name: String, path: String?): IconKey =
  iconByExtension(name.lastIndexOf('.').takeIf { it > 0 }?.let { name.substring(it + 1) })

private fun iconByExtension(extension: String?): IconKey =
  if (extension.isNullOrEmpty()) IconKeys.file else IconKey("file-${extension.lowercase()}")
