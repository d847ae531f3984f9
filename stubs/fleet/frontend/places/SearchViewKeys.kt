// Stand-in for the host IDE's search view: the data key of the folder to search in.
package fleet.frontend.places

import noria.model.DataKey

object SearchViewKeys {
  /** The workspace-relative path a search is limited to. */
  val path = DataKey<String>("search.path")
}
