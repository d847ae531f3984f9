// Stand-in for the host IDE's utilities: natural string order and English plurals.
package fleet.util.text

/** Orders strings ignoring case, with runs of digits compared by their number ("file2" < "file10"). */
object NaturalComparator : Comparator<String> {
  override fun compare(a: String, b: String): Int {
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
      val ca = a[i]
      val cb = b[j]
      if (ca.isDigit() && cb.isDigit()) {
        val endA = a.indexOfFirst(i) { !it.isDigit() }
        val endB = b.indexOfFirst(j) { !it.isDigit() }
        val numA = a.substring(i, endA).trimStart('0')
        val numB = b.substring(j, endB).trimStart('0')
        val byValue = if (numA.length != numB.length) numA.length - numB.length else numA.compareTo(numB)
        if (byValue != 0) return byValue
        i = endA
        j = endB
      }
      else {
        val byChar = ca.lowercaseChar().compareTo(cb.lowercaseChar())
        if (byChar != 0) return byChar
        i++
        j++
      }
    }
    val byLength = (a.length - i) - (b.length - j)
    return if (byLength != 0) byLength else a.compareTo(b)
  }

  private inline fun String.indexOfFirst(from: Int, predicate: (Char) -> Boolean): Int {
    for (k in from until length) if (predicate(this[k])) return k
    return length
  }
}

/** The English plural of a noun ("file" -> "files", "directory" -> "directories"). */
fun String.pluralize(): String = when {
  isEmpty() -> this
  endsWith("y", ignoreCase = true) && length > 1 && this[length - 2].lowercaseChar() !in "aeiou" -> dropLast(1) + "ies"
  endsWith("s") || endsWith("x") || endsWith("z") || endsWith("ch") || endsWith("sh") -> this + "es"
  else -> this + "s"
}
