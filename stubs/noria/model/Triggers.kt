// Stand-in for the host IDE's action model (noria.model): common triggers and the keys bound to them.
package noria.model

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key

/** A key with its modifiers. */
data class KeyChord(val key: Key, val ctrl: Boolean = false, val shift: Boolean = false, val alt: Boolean = false) {
  fun matches(event: KeyEvent): Boolean =
    event.key == key && (event.isCtrlPressed || event.isMetaPressed) == ctrl &&
    event.isShiftPressed == shift && event.isAltPressed == alt

  override fun toString(): String = buildString {
    if (ctrl) append("Ctrl+")
    if (alt) append("Alt+")
    if (shift) append("Shift+")
    append(key.toString().removePrefix("Key: "))
  }
}

enum class CommonTrigger(vararg val chords: KeyChord) {
  AlternativeConfirm(KeyChord(Key.Enter, shift = true)),
  Back(KeyChord(Key.DirectionLeft, alt = true)),
  Cancel(KeyChord(Key.Escape)),
  ClosePopup(KeyChord(Key.Escape)),
  Completion(KeyChord(Key.Spacebar, ctrl = true)),
  Confirm(KeyChord(Key.Enter), KeyChord(Key.NumPadEnter)),
  ConfirmDialog(KeyChord(Key.Enter, ctrl = true)),
  Copy(KeyChord(Key.C, ctrl = true)),
  Forward(KeyChord(Key.DirectionRight, alt = true)),
  NewFile(KeyChord(Key.N, ctrl = true, alt = true)),
  NewFolder(KeyChord(Key.N, ctrl = true, alt = true, shift = true)),
  Open(KeyChord(Key.O, ctrl = true)),
  OpenInAssociatedApplication(),
  Redo(KeyChord(Key.Z, ctrl = true, shift = true)),
  ShowContextMenu(KeyChord(Key.F10, shift = true), KeyChord(Key.Menu)),
  ShowInBrowser(),
  ShowInFileManager(),
  SmartCompletion(KeyChord(Key.Spacebar, ctrl = true, shift = true)),
  Tab(KeyChord(Key.Tab)),
  ToggleHiddenFiles(KeyChord(Key.Period, ctrl = true, shift = true)),
  Undo(KeyChord(Key.Z, ctrl = true)),
  Up(KeyChord(Key.DirectionUp, alt = true)),
  ;

  /** The shortcut shown next to the trigger's name, if any. */
  val shortcutText: String? get() = chords.firstOrNull()?.toString()
}

/** Keys bound to action ids (the host binds its key-boundable actions here). */
object ActionKeymap {
  private val bindings = mutableMapOf<ActionId, List<KeyChord>>()

  fun bind(id: ActionId, vararg chords: KeyChord) {
    bindings[id] = chords.toList()
  }

  fun chords(id: ActionId): List<KeyChord> = bindings[id].orEmpty()

  internal fun idsFor(event: KeyEvent): List<ActionId> =
    bindings.filterValues { chords -> chords.any { it.matches(event) } }.keys.toList()
}

internal fun triggersFor(event: KeyEvent): List<CommonTrigger> =
  CommonTrigger.entries.filter { trigger -> trigger.chords.any { it.matches(event) } }
