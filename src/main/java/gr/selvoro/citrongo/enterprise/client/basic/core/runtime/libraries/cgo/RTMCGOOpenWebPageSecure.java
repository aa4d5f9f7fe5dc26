/*
 * Launches the secure browsing activity from a script-level runtime call, packing up to sixteen
 * positional arguments (indices 0 to 15) into intent extras. Each argument is read through
 * getRuntimeArgument, which falls back to a default when the caller passed fewer parameters, so
 * only the URL must be given. An application id is derived by hashing the default bookmarks
 * argument, keeping a constant id when none is given. The method returns null as soon as the
 * activity start has been requested.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing.SecureBrowsingActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.HashingUtilities;

import java.util.ArrayList;

public class RTMCGOOpenWebPageSecure implements RunTimeMethod {

	/**
	 * Application id used when no default bookmarks URL (argument 9) is supplied.
	 */
	public static final String DEFAULT_APPLICATION_ID = "genericapp";

	/**
	 * Returns the evaluated parameter at pIndex cast to String, or pDefaultValue when pIndex is
	 * past the end of the list; e.g. with three parameters, index 5 yields the default. A
	 * parameter whose value is not a String raises ClassCastException.
	 */
	protected String getRuntimeArgument(
			VirtualMachineExecutionContext pExecutionContext, int pIndex,
			ArrayList<RunTimeMethodParameter> pParams, String pDefaultValue) {
		return (pIndex < pParams.size()) ? (String) pParams.get(pIndex)
				.getValue(pExecutionContext) : pDefaultValue;
	}

	@Override
	public Object withParams(VirtualMachineExecutionContext pExecutionContext,
			DynamicLibraryDispatcher pDispatcher,
			ArrayList<RunTimeMethodParameter> pParams,
			ShadowParameters pShadowParameters)
			throws RunTimeMethodExecutionException {

		// The URL is the only argument the caller has to provide; every later index has a default
		// in getRuntimeArgument.
		if ((pParams == null) || (pParams.size() == 0)) {
			throw new RunTimeMethodExecutionException(
					"Application page contains an error - RTM::cgo:openWebPageSecure() "
							+ "expects at least 1 parameters (a URL) and up to "
							+ "3 (a URL , SSH port and Proxy port)");
		}

		// Bookmarks are read first because their hash decides the application id put into the
		// intent further down.
		String lBookmarks = getRuntimeArgument(pExecutionContext, 9, pParams,
				"");

		String lAppId = DEFAULT_APPLICATION_ID;
		// An absent or blank bookmarks argument keeps "genericapp", so the id depends on the
		// bookmarks URL only when one is given.
		if (lBookmarks.length() > 0) {
			lAppId = HashingUtilities.hashString(lBookmarks);
		}

		Intent lIntent = new Intent(pExecutionContext.getContext(),
				SecureBrowsingActivity.class);
		// SINGLE_TOP makes Android reuse a SecureBrowsingActivity already at the top of the task
		// instead of stacking another copy.
		lIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		lIntent.putExtra("securebrowser.mUrl",
				getRuntimeArgument(pExecutionContext, 0, pParams, ""));

		// Integer.parseInt throws NumberFormatException on a non-numeric port, and that exception
		// leaves withParams uncaught; when omitted the SSH port is 22.
		lIntent.putExtra(
				"securebrowser.ssh.port",
				Integer.parseInt(getRuntimeArgument(pExecutionContext, 1,
						pParams, "22")));
		// Parsed the same way as the SSH port, with 14530 when the argument is omitted.
		lIntent.putExtra(
				"securebrowser.proxy.port",
				Integer.parseInt(getRuntimeArgument(pExecutionContext, 2,
						pParams,
						"14530")));

		lIntent.putExtra(
				"securebrowser.ssh.server",
				getRuntimeArgument(pExecutionContext, 3, pParams,
						""));

		lIntent.putExtra(
				"securebrowser.certificate.path",
				getRuntimeArgument(pExecutionContext, 4, pParams,
						""));

		lIntent.putExtra(
				"securebrowser.certificate.pwd",
				getRuntimeArgument(pExecutionContext, 5, pParams,
						""));

		// The three settings flags are put as String extras defaulting to "False", not as
		// booleans.
		lIntent.putExtra(
				"securebrowser.settings.showaddressbar",
				getRuntimeArgument(pExecutionContext, 6, pParams,
						"False"));

		lIntent.putExtra(
				"securebrowser.settings.showhistory",
				getRuntimeArgument(pExecutionContext, 7, pParams,
						"False"));

		lIntent.putExtra(
				"securebrowser.settings.allowuserbookmarks",
				getRuntimeArgument(pExecutionContext, 8, pParams,
						"False"));

		lIntent.putExtra("securebrowser.settings.defaultbookmarksurl",
				lBookmarks);

		lIntent.putExtra("securebrowser.application.id", lAppId);

		// Optional SSH credentials and certificates supplied by Iris
		lIntent.putExtra("securebrowser.ssh.username.from.iris",
				getRuntimeArgument(pExecutionContext, 10, pParams, ""));

		lIntent.putExtra("securebrowser.ssh.password.from.iris",
				getRuntimeArgument(pExecutionContext, 11, pParams, ""));

		lIntent.putExtra("securebrowser.ssh.public.certificate",
				getRuntimeArgument(pExecutionContext, 12, pParams, ""));

		lIntent.putExtra("securebrowser.ssh.private.certificate",
				getRuntimeArgument(pExecutionContext, 13, pParams, ""));

		// Optional tunnel host and port, for a tunnel that does not
		// go to the default ssh server
		lIntent.putExtra("securebrowser.ssh.tunnel.host",
				getRuntimeArgument(pExecutionContext, 14, pParams, ""));

		// Unlike the SSH and proxy ports, the tunnel port stays a String extra, with "-1" when
		// omitted.
		lIntent.putExtra(
				"securebrowser.ssh.tunnel.port",
				getRuntimeArgument(pExecutionContext, 15, pParams,
						"-1"));

		// No result is awaited from the activity, so the runtime call returns null right after the
		// start request.
		pExecutionContext.getContext().startActivity(lIntent);

		return null;
	}
}
