// Stand-in for the host IDE's file templates: the stand-in host has none.
package fleet.frontend.template

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.frontend.editor.EditorEntity

class FileTemplate(val name: String)

/** The templates for new files of a language; none in the stand-in host. */
fun fileTemplates(languageId: String?, fileAddress: FileAddress?): List<FileTemplate> = emptyList()

/** Offers the templates in [editor]; with no templates there is nothing to offer. */
fun ChangeScope.openFileTemplateChooser(editor: EditorEntity) {
}
