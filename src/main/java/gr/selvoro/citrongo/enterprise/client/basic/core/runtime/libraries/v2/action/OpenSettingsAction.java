/*
 * Opens the settings screen: AppZoneSettingsActivity when the build is configured as AppZone,
 * SettingsActivity otherwise. It reports success once startActivity returns.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AppZoneSettingsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

import timber.log.Timber;

public class OpenSettingsAction extends Action {

	public OpenSettingsAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties data, String appId, Properties actionData) throws Exception {
		Intent intent = null;

		if (CompilationConfiguration.isAppZone() == false) {
			intent = new Intent(VirtualMachine.getVMExecutionContext().getContext(), SettingsActivity.class);
		} else {
			intent = new Intent(VirtualMachine.getVMExecutionContext().getContext(), AppZoneSettingsActivity.class);
		}
		// SINGLE_TOP reuses the settings activity if it is already on top, delivering the intent
		// to it instead of stacking a second copy; setFlags replaces any flags already on the
		// intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		VirtualMachine.getVMExecutionContext().getContext().startActivity(intent);

		Timber.d("go.openSettings was called.");

		return composeResponse(true, null);
	}
}
