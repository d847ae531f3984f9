/*
 * Supplies the file dialog's logger, named after the FileDialogEntity class.
 */
package fleet.frontend.filetree

import fleet.frontend.filetree.chooser.FileDialogEntity
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object FileDialogLoggerFactory : () -> KLogger {
  override fun invoke(): KLogger = KLoggers.logger(FileDialogEntity::class)
}
