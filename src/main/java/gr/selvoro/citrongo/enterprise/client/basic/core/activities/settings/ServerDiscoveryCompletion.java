/*
 * Reports the result of a server capabilities discovery to the user as a long toast. onSuccess
 * shows the success toast only when a non-null status reports DiscoverySuccesfull. Every other
 * outcome, including a null status, shows a failure toast naming the result. onError shows a plain
 * failure toast whatever the exception.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.content.Context;
import android.widget.Toast;

import com.nanotasks.Completion;

import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus;

class ServerDiscoveryCompletion implements Completion<ServerCapabilitiesDiscoveryStatus> {
  final SettingsDebugActivity settingsDebugActivity;
  /**
   * Constructor.
   *
   * @param settingsDebugActivity The Settings associated activity
   */
  ServerDiscoveryCompletion(SettingsDebugActivity settingsDebugActivity) {
    this.settingsDebugActivity = settingsDebugActivity;
  }
  @Override
  public void onSuccess(Context context, ServerCapabilitiesDiscoveryStatus serverDiscoveryStatus) {
    // A null status gives a null result, so the failure toast below reads "[Result: null]".
    ServerCapabilitiesDiscoveryStatus.DiscoveryResult result = (serverDiscoveryStatus != null) ? serverDiscoveryStatus.getStatus() : null;

    if (result != null && result == ServerCapabilitiesDiscoveryStatus.DiscoveryResult.DiscoverySuccesfull) {
      Toast.makeText(context, "Rekey SUCCESS!", Toast.LENGTH_LONG).show();
    }
    else {
      if ((serverDiscoveryStatus != null) && (serverDiscoveryStatus.getErrorMessage() != null)) {
        final String error = serverDiscoveryStatus.getErrorMessage();
      }
      else if (result != null) {
        result.name();
      }

      Toast.makeText(context, "Rekey FAILED [Result: " + result + "]!", Toast.LENGTH_LONG).show();
    }
  }
  @Override
  public void onError(Context context, Exception e) {
    Toast.makeText(context, "Rekey FAILED!", Toast.LENGTH_LONG).show();
  }
}
