// Stand-in for the host IDE's languages: the stand-in host knows no languages.
package fleet.frontend.language

import fleet.api.FileAddress

data class Language(val languageId: String)

/** The language of a file by its name; the stand-in host has no language support. */
fun FileAddress.languageByFileName(): Language? = null
