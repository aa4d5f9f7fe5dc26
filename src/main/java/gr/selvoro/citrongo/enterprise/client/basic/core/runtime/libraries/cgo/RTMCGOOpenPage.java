/*
 * Opens a page named by the first argument. Six names, compared ignoring case, start native
 * activities with FLAG_ACTIVITY_SINGLE_TOP and return null. Any other name is looked up through
 * the application descriptor with arguments built from the remaining parameters. Such a page is
 * then displayed, the options menu is refreshed, and the call returns an empty string. Variable
 * arguments are resolved against the current page, and undefined ones stop the call with an error.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.PendingItemsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodArrayParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodReferenceParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.ConstantValue;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariable;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.variables.NamedVariablePool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.UUID;

import timber.log.Timber;

public class RTMCGOOpenPage implements RunTimeMethod {

	@Override
	@SuppressLint({ "NewApi", "DefaultLocale" })
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		if (params == null || params.size() == 0)
			throw new RunTimeMethodExecutionException(
					"Application page contains an error - RTM::cgo:openPage() expects the page name as the first parameter");
		String pageName = (String) params.get(0).getValue(vm);
		Timber.d("GOOPenPage - page name: "+pageName);
		// Each special name below is compared ignoring case.
		if (StringUtils.equalsIgnoreCase(pageName, "pgThreadMessages_4545_")) {
			Intent intent = new Intent();
			intent.setClassName(
					vm.getContext(),
					"gr.selvoro.citrongo.enterprise.client.basic.chat.UserListActivity");
			// With SINGLE_TOP, if that activity is already at the top of the stack it receives the
			// intent instead of a new instance being created.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			vm.getContext().startActivity(intent);
			return null;
		} else if (StringUtils.equalsIgnoreCase(pageName,
				"NotesFolders_11499_")) {
			Intent intent = new Intent();
			intent.setClassName(
					vm.getContext(),
					"gr.selvoro.citrongo.enterprise.client.basic.notes.NoteListActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			vm.getContext().startActivity(intent);
			return null;
		} else if (StringUtils.equalsIgnoreCase(pageName,
				"pgShowGroups_4545_")) {
			Intent intent = new Intent();
			intent.setClassName(
					vm.getContext(),
					"gr.selvoro.citrongo.enterprise.client.basic.groups.GroupListActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			vm.getContext().startActivity(intent);
			return null;
		} else if (StringUtils.equalsIgnoreCase(pageName,
				"CalendarAllApp_11499_")) {
			Intent intent = new Intent();
			intent.setClassName(
					vm.getContext(),
					"gr.selvoro.testfra.TestFragmentationCalendarActivity");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			vm.getContext().startActivity(intent);
			return null;
		} else if(StringUtils.equalsIgnoreCase(pageName,"CGO.Settings")){
			Intent intent = new Intent(vm.getContext(),SettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			vm.getContext().startActivity(intent);
			return null;
		} else if(StringUtils.equalsIgnoreCase(pageName,"CGO.PendingActions")){
			Intent intent = new Intent(vm.getContext(),PendingItemsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			vm.getContext().startActivity(intent);
			return null;
		} else {
			// Page arguments keep their call order, starting from parameter index 1.
			ArrayList<NamedVariable> pageArguments = new ArrayList<NamedVariable>();
			if (params.size() > 1) {
				for (int pageArgumentIndex = 1; pageArgumentIndex < params
						.size(); pageArgumentIndex++) {
					RunTimeMethodParameter parameter = params
							.get(pageArgumentIndex);
					// A reference parameter's value is a variable name, which is looked up in the
					// current page with any variable type allowed.
					if (parameter instanceof RunTimeMethodReferenceParameter) {
						NamedVariable namedVariableReference = vm
								.getCurrentPage()
								.getNamedVariableReference(
										(String) parameter.getValue(vm),
										NamedVariablePool.NamedVariableType.UnknownType);
						if (namedVariableReference == null) {
							// For an undefined ENV:Longitude or ENV:Latitude, the error carries
							// the localized location-not-available string; any other undefined
							// name gets a message naming the argument.
							if (StringUtils.equals(
									(String) parameter.getValue(vm),
									"ENV:Longitude")
									|| StringUtils.equals(
											(String) parameter.getValue(vm),
											"ENV:Latitude")) {
								throw new RunTimeMethodExecutionException(
										vm.getContext()
												.getString(
														R.string.YOUR_LOCATION_IS_NOT_AVAILABLE_YET));
							} else {
								throw new RunTimeMethodExecutionException(
										String.format(
												"RTM::cgo:openPage() error - argument \"%s\" is undefined",
												(String) parameter
														.getValue(vm)));
							}
						}
						pageArguments.add(namedVariableReference);
					} else if (parameter instanceof RunTimeMethodArrayParameter) {
						NamedVariable namedVariableReference = vm
								.getCurrentPage()
								.getNamedVariableReference(
										(String) parameter.getValue(vm),
										NamedVariablePool.NamedVariableType.ContentValuesType);
						if (namedVariableReference == null) {
							if (StringUtils.equals(
									(String) parameter.getValue(vm),
									"ENV:Longitude")
									|| StringUtils.equals(
											(String) parameter.getValue(vm),
											"ENV:Latitude")) {
								throw new RunTimeMethodExecutionException(
										vm.getContext()
												.getString(
														R.string.YOUR_LOCATION_IS_NOT_AVAILABLE_YET));
							} else {
								throw new RunTimeMethodExecutionException(
										String.format(
												"RTM::cgo:openPage() error - argument \"%s\" is undefined",
												(String) parameter
														.getValue(vm)));
							}
						}
						pageArguments.add(namedVariableReference);
					} else if (parameter instanceof CompiledAction) {
						// The reported position counts from 1 over all parameters, so the
						// parameter at index 2 is reported as argument 3.
						throw new RunTimeMethodExecutionException(
								String.format(
										"RTM::cgo:openPage() error - the type of argument %1$d is not supported",
										pageArgumentIndex + 1));
					} else {
						// A literal is wrapped as a constant under a random UUID name, so it is
						// unlikely to collide with any named page variable.
						ConstantValue constantVariable = new ConstantValue(
								UUID.randomUUID().toString(), null);
						constantVariable.setStringValue((String) parameter
								.getValue(vm));
						pageArguments.add(constantVariable);
					}
				}
			}
			ApplicationPage page;
			try {
				// Any exception from the lookup is rethrown with its message in the text.
				page = vm.getApplicationDescriptor().getApplicationPage(
						pageName, pageArguments);
			} catch (Exception e) {
				throw new RunTimeMethodExecutionException(
						String.format(
								"Application page contains an error - RTM::cgo:openPage()- error \"%s\" ",
								e.getMessage()));
			}
			if (page == null)
				throw new RunTimeMethodExecutionException(
						"Application page contains an error");
			vm.displayPage(page);
			// In this branch, vm.getContext() must be an Activity.
			Activity activity = (Activity) vm.getContext();
			// Makes Android rebuild the options menu for the page just displayed.
			activity.invalidateOptionsMenu();
		}
		// Named pages return an empty string, while the native-activity branches return null.
		return "";
	}

}
