/*
 * Starts a server download-and-open of a file by building a cgo:openFile action and running it in
 * the VM. execute pulls method, contents, name, params and preview from the request. openFile
 * records the fixed values and each JSON param as placeholder items, assembles the URL template,
 * resolves its CONFIG variables and passes the result, with the items, to executeAction. Any
 * failure becomes a false Response that carries the exception's message.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.annotation.SuppressLint;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.ReplaceableItemsCollection;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

import timber.log.Timber;

public class OpenFileAction extends Action {

	public OpenFileAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties data, String appId, Properties actionData) throws Exception {
		String failbackMethodName = data.getProperty("method");
		String failbackContents = data.getProperty("contents");
		String filename = data.getProperty("name");
		String filenameParams = data.getProperty("params");
		boolean previewOnly = StringUtils.equalsIgnoreCase(data.getProperty("preview"), "true");

		return openFile(failbackMethodName, filenameParams, filename, failbackContents, previewOnly);
	}

	@SuppressLint("DefaultLocale")
	private Response openFile(String failbackMethodName, String filenameParams, String filename,
			String failbackContents, boolean previewOnly) {
		try {
			ReplaceableItemsCollection actionReplaceableItems = new ReplaceableItemsCollection();
			actionReplaceableItems.getStorageForOthers().put("${METHODNAME}", failbackMethodName);
			actionReplaceableItems.getStorageForOthers().put("${NAMEPARAM}", filename);
			actionReplaceableItems.getStorageForOthers().put("${CONTENTPARAM}", failbackContents);
			// OPENTYPE is 2 when preview equals true, compared ignoring case, and 1 otherwise.
			actionReplaceableItems.getStorageForOthers().put("${OPENTYPE}", (previewOnly ? "2" : "1"));

			String extraParameters = null;
			try {
				JSONObject filenameParameters = new JSONObject(filenameParams);

				Iterator<String> parameterNamesIterator = filenameParameters.keys();

				StringBuilder sb = new StringBuilder();

				int paramIndex = 0;
				while (parameterNamesIterator.hasNext()) {
					String parameterNameKey = parameterNamesIterator.next();
					String parameterNameValue = filenameParameters.getString(parameterNameKey);

					// Each param gets a numbered name/value placeholder pair: for params
					// {"id":"7"}, index 0 yields
					// &${EXTRAPARAMNAMEFROMFILE00}=${EXTRAPARAMVALUEFROMFILE00}, mapped to id and
					// 7 in the collection. %02d pads to two digits, so index 100 and up gives
					// three digits.
					String extraParameterIndex = String.format("${EXTRAPARAMNAMEFROMFILE%02d}", paramIndex);
					String extraParameterValue = String.format("${EXTRAPARAMVALUEFROMFILE%02d}", paramIndex);

					sb.append("&").append(extraParameterIndex).append("=").append(extraParameterValue);

					actionReplaceableItems.getStorageForOthers().put(extraParameterIndex, parameterNameKey);
					actionReplaceableItems.getStorageForOthers().put(extraParameterValue, parameterNameValue);

					paramIndex++;
				}

				extraParameters = sb.toString();
			} catch (Exception e) {
				Timber.d(e, e.getLocalizedMessage());
				// Params that are not valid JSON end the action here with a failure Response,
				// before any URL is built or any action is run.
				return composeResponse(false, e.getLocalizedMessage());
			}

			String downloadAndOpenFileAction = VariableResolver.getInstance()
					.resolveVariables("cgo:openFile(${CONFIG:URLSCHEME}://${CONFIG:SERVER}/ws/?cgo.m=openfile&m=${METHODNAME}&n=${NAMEPARAM}&b=${CONTENTPARAM}${GAMOTOSPITIMOUMESA},${OPENTYPE})",
							VariablesPool.getInstance());

			// The extra-param query text is spliced in after variable resolution, so its
			// ${EXTRAPARAM...} placeholders stay in the action text next to the collection holding
			// their values; with no params the marker becomes an empty string.
			downloadAndOpenFileAction = StringUtils.replace(downloadAndOpenFileAction, "${GAMOTOSPITIMOUMESA}", extraParameters);

			VirtualMachine.getVMExecutionContext().executeAction("", downloadAndOpenFileAction, actionReplaceableItems);

		} catch (Exception ex) {
			return composeResponse(false, ex.getLocalizedMessage());
		}

		return composeResponse(true, null);
	}
}
