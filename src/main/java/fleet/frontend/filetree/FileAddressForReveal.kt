package fleet.frontend.filetree

import fleet.frontend.navigation.ContextFile
import noria.model.DataKey

/**
 * The file(s) "Open in Files Tool" reveals: published by whatever shows a file (an editor, a search
 * result), read by the show-in-files action. Only the first one is revealed.
 */
val FileAddressForReveal: DataKey<List<ContextFile>> = DataKey("file-address-for-reveal")
