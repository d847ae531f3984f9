// Stand-in for the host IDE's text editor model: the editing state of a one-line text input.
package andel.editor

/** A request to scroll the input, stamped so that a repeated request is seen as new. */
data class ScrollCommand(val offset: Long, val timestamp: Long)

/** The text of an input, its selection (caret at [selectionEnd]) and the last scroll request. */
data class Editor(
  val text: String,
  val selectionStart: Long = text.length.toLong(),
  val selectionEnd: Long = text.length.toLong(),
  val scrollCommand: ScrollCommand? = null,
)

/** The receiver of [mutate]: edits applied in order to a copy of the state. */
class EditorMutator internal constructor(internal var state: Editor) {
  fun selectRange(start: Long, end: Long) {
    val length = state.text.length.toLong()
    state = state.copy(selectionStart = start.coerceIn(0, length), selectionEnd = end.coerceIn(0, length))
  }
}

fun Editor.mutate(edit: EditorMutator.() -> Unit): Editor = EditorMutator(this).apply(edit).state
