/*
 * Configures the browser reveal action with an alias, a reveal tag and a shortcut, then returns
 * the dynamic presenter that ShowInBrowserDynamic builds from the required file list and
 * window-manager values.
 */
package fleet.frontend.filetree

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.ui.gotoPanel.REVEAL_IN_EXTERNAL_ACTION_TAG
import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

internal object ShowInBrowserAction : Function1<ActionBuilder, Presenter> {
  override fun invoke(builder: ActionBuilder): Presenter {
    builder.nameAliases("Show in Browser")
    builder.tags(REVEAL_IN_EXTERNAL_ACTION_TAG)
    builder.shortcut(CommonTrigger.ShowInBrowser)
    return builder.dynamic(ShowInBrowserDynamic(builder.required(FleetDataKeys.files), builder.required(CommonDataKeys.windowManagerActionDataKey)))
  }
}
