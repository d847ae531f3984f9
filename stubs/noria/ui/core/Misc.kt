// Stand-in for the host IDE's UI core (noria.ui.core): boundaries, scrolling, fading and test data (an empty host records no test data).
package noria.ui.core

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import noria.NoriaContext

/** A recomposition boundary; every Compose function already is one. */
@Composable
fun NoriaContext.boundary(content: @Composable NoriaContext.() -> Unit) {
  content()
}

data class ScrollState(val position: DpOffset = DpOffset.Zero)

sealed class ScrollKind {
  data class Center(val animated: Boolean) : ScrollKind()
}

class FadeOptions(val fadeColor: Color, val padding: PaddingValues)

object FocusNode

/** The focus node of the current place (test data only). */
val focusNode: FocusNode = FocusNode

class TestDataKey<T>(val name: String)

open class TestDataKeys(private val prefix: String) {
  fun <T> key(name: String): TestDataKey<T> = TestDataKey("$prefix.$name")
}

fun <T> Modifier.testData(key: TestDataKey<T>, value: T): Modifier = this

fun Modifier.markTestSubtree(name: String): Modifier = this
