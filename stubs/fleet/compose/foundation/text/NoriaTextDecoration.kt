// Stand-in for the host IDE's text decoration: a coloured underline under a text span.
package fleet.compose.foundation.text

import androidx.compose.ui.graphics.Color

class NoriaTextDecoration(val color: Color)
