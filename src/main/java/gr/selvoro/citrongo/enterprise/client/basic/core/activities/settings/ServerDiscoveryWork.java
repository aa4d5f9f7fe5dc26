/*
 * Supplies the background step of a server capabilities discovery. doInBackground asks the shared
 * CitronGoServicesProvider instance to discover the server's capabilities and returns its status,
 * whose type matches the one ServerDiscoveryCompletion consumes.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import com.nanotasks.BackgroundWork;

import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;

class ServerDiscoveryWork implements BackgroundWork<ServerCapabilitiesDiscoveryStatus> {
  final SettingsDebugActivity settingsDebugActivity;
  /**
   * Constructor.
   *
   * @param settingsDebugActivity The Settings associated activity
   */
  ServerDiscoveryWork(SettingsDebugActivity settingsDebugActivity) {
    this.settingsDebugActivity = settingsDebugActivity;
  }
  @Override
  public ServerCapabilitiesDiscoveryStatus doInBackground() throws Exception {
    // Any exception from discovery leaves this method unchanged, since it is declared to throw
    // Exception.
    return CitronGoServicesProvider.getInstance().discoverServerCapabilites();
  }
}
