package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.glb;

import android.content.Context;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;

import java.util.ArrayList;

/**
 * Removes the private downloads and/or the application data (reset app).
 *
 * The delete mode parameter selects the action: 1 removes the private downloads, 2 resets the initialized flag so the
 * application goes through its initialization again, 3 wipes all application data.
 *
 */
public class RTMGLBEraseData implements RunTimeMethod {

	/**
	 * Removes all the application's downloads.
	 */
	private void removeDownloads() {
		FileSystemOperations.deletePrivateDownloads();
	}

	/**
	 * Erases the initialized flag.
	 */
	private void removeConfiguration() {

		// reset the initialized flag
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = appPreferences.edit();
		settingsEditor.putBoolean("initialized", false);
		// commit writes synchronously, so the flag is already stored when withParams returns.
		settingsEditor.commit();
	}

	@Override
	public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {

		// Only the first parameter is used and any extra ones are ignored.
		if (params == null || params.size() == 0) {
			throw new RunTimeMethodExecutionException("Application page contains an error - RTM::glb:eraseData() expects 1 parameters (the delete mode)");
		}

		String deleteMode = (String) params.get(0).getValue(vm);

		// The mode arrives as a string; a non-numeric value makes parseInt throw
		// NumberFormatException, not RunTimeMethodExecutionException.
		int mode = Integer.parseInt(deleteMode);

		// Any mode other than 1, 2 or 3 does nothing.
		if (mode == 1) {
			removeDownloads();
		} else if (mode == 2) {
			removeConfiguration();
		} else if (mode == 3) {

			WipeDataHelper.wipeData(null);
		}

		// Always null, whatever the mode.
		return null;
	}
}
