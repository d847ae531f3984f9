// Stand-in for the host IDE's icon set: named icon keys (drawn as plain shapes by the UI layer).
package fleet.frontend.icons

import fleet.compose.theme.IconKey

object IconKeys {
  val arrowLeft = IconKey("arrowLeft")
  val arrowRight = IconKey("arrowRight")
  val arrowUp = IconKey("arrowUp")
  val close = IconKey("close")
  val file = IconKey("file")
  val filter = IconKey("filter")
  val folder = IconKey("folder")
  val moreHorizontal = IconKey("moreHorizontal")
  val reload = IconKey("reload")
  val symlink = IconKey("symlink")
  val warning = IconKey("warning")
}
