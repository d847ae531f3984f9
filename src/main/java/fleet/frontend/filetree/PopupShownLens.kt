/*
 * Maps a menu origin to a shown flag: shown exactly when non-null, context ignored.
 */
package fleet.frontend.filetree

import fleet.compose.theme.components.MenuOrigin

import noria.ClosureContext

private val PopupShownLens: (ClosureContext, MenuOrigin?) -> Boolean = { _, it ->
  it != null
}
