// Stand-in for the host IDE's settings schema: a file name pattern relative to any folder.
package fleet.schema.protocol

import kotlinx.serialization.Serializable

/**
 * A glob ("*" any name part, "?" one character, "**" any path) matched against the end of a path,
 * such as `.git` or `*.log`. Its string form is the regular expression that matches a whole
 * path ending with it, so settings like files.exclude can join patterns into one regex.
 */
@Serializable
@JvmInline
value class RelativeFilePath(val pattern: String) {
  override fun toString(): String = "(?:.*/)?" + globToRegex(pattern)
}

private fun globToRegex(glob: String): String {
  val out = StringBuilder()
  var i = 0
  while (i < glob.length) {
    val c = glob[i]
    when {
      c == '*' && glob.getOrNull(i + 1) == '*' -> { out.append(".*"); i++ }
      c == '*' -> out.append("[^/]*")
      c == '?' -> out.append("[^/]")
      c.isLetterOrDigit() || c == '/' -> out.append(c)
      else -> out.append('\\').append(c)
    }
    i++
  }
  return out.toString()
}
