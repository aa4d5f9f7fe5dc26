package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

public class RTMCGOOpenWebPage implements RunTimeMethod {

	/**
	 * Being a constant true, the embedded-browser branch always runs.
	 */
	private static final boolean _useEmbeddedWebBrowser = true;

	/**
	 * @see gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod#withParams(gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext,
	 *      gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher,
	 *      java.util.ArrayList,
	 *      gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters)
	 */
	@Override
	public Object withParams(VirtualMachineExecutionContext vm,
			DynamicLibraryDispatcher dynamicLibraryDispatcher,
			ArrayList<RunTimeMethodParameter> params,
			ShadowParameters shadowParameters)
			throws RunTimeMethodExecutionException {
		// Exactly one parameter is accepted.
		if (params == null || params.size() != 1)
			throw new RunTimeMethodExecutionException(
					"Application page contains an error - RTM::cgo:openWebPage() expects 1 parameter (a URL)");
		String url = (String) params.get(0).getValue(vm);
		if (!StringUtils.startsWith(url, "http://")
				&& !StringUtils.startsWith(url, "https://"))
			throw new RunTimeMethodExecutionException(
					"Application page contains an error - RTM::cgo:openWebPage() expects a valid URL starting with http:// or https://");
		if (_useEmbeddedWebBrowser) {
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			// The URL is stored under the ${FILEURL} key, which the action text refers to, rather
			// than being written into the script itself.
			actionReplaceableItems.getStorageForOthers().put("${FILEURL}", url);
			actionReplaceableItems.getStorageForOthers().put("${TITLE}", "Web");
			// The page name and the trailing fixed arguments are passed exactly as written.
			vm.executeAction(
					"",
					"cgo:openPage(CGO.EmbeddedWebPage.FF00BBCD.1,${FILEURL},${TITLE},0,0,0,'','','')",
					actionReplaceableItems);
		}
		return null;
	}

}
