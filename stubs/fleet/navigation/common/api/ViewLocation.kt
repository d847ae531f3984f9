// Stand-in for the host IDE's navigation API: view type ids and locations inside views.
package fleet.navigation.common.api

/** Names a kind of view whose locations are of type [L]. */
data class ViewTypeId<L>(val id: String) {
  override fun toString(): String = id
}

/** A place to show: [location] inside a view of type [viewTypeId]. */
data class ViewLocation<L>(val viewTypeId: ViewTypeId<L>, val location: L)
