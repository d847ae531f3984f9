// Stand-in for the host IDE's dialog layout modifier: the look of a top-level dialog.
package fleet.compose.theme.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

fun Modifier.topDialog(): Modifier = this
  .clip(RoundedCornerShape(8.dp))
  .background(Color.White)
  .border(1.dp, Color(0xFFD3D5DB), RoundedCornerShape(8.dp))
