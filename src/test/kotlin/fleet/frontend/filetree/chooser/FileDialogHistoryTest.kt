package fleet.frontend.filetree.chooser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FileDialogHistoryTest {
  @Test
  fun backAndForwardSkipDeletedFolders() {
    // "b" stands for a folder deleted since it was visited.
    val deleted = setOf("b")
    val history = History<String?>().add(null).add("a").add("b").add("c")
    assertEquals("c", history.current())
    assertTrue(history.hasPrev())
    assertFalse(history.hasNext())

    val back = history.backUntil { it in deleted }
    assertEquals("a", back.current())
    assertTrue(back.hasNext())

    val forward = back.forwardUntil { it in deleted }
    assertEquals("c", forward.current())

    // Adding after going back drops the forward part.
    val branched = back.add("d")
    assertEquals("d", branched.current())
    assertFalse(branched.hasNext())
    assertEquals(null, branched.backUntil { false }.backUntil { false }.current())
  }
}
