/*
 * Dialogs of the Cast route buttons. Factory is the dialog factory that CastCoordinator gives each
 * MediaRouteButton; it keeps the mediarouter chooser and controller dialogs.
 */
package za.zenletor.app;

import androidx.mediarouter.app.MediaRouteDialogFactory;

final class ZenleTorRouteDialogs {
  private ZenleTorRouteDialogs() {
  }

  static final class Factory extends MediaRouteDialogFactory {
  }
}
