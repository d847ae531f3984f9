/*
 * Placement block that places no children during layout.
 */
package fleet.frontend.filetree

import androidx.compose.ui.layout.Placeable

internal object EmptyPlacementBlock : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(layout: Placeable.PlacementScope) {}
}
