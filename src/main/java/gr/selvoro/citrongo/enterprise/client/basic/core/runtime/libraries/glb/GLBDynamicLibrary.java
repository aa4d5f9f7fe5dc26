/*
 * Maps each function name a script can call in the GLB library to one RunTimeMethod object, built
 * once in the constructor and reused for every call. Callers look names up through function and
 * list them through getFunctionsNames.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.glb;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibrary;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodNotFoundException;

import java.util.HashMap;
import java.util.Set;

/**
 * A library with functions that will help us get boring tasks done
 */
public class GLBDynamicLibrary implements DynamicLibrary {

	/**
	 * Keys are exact, case-sensitive names. Because one object serves every call, fields kept by a
	 * method object, such as those in RTMGLBSendMail, carry over from call to call.
	 */
	HashMap<String, RunTimeMethod> _methods = new HashMap<String, RunTimeMethod>();

	public GLBDynamicLibrary() {
		initRunTimeMethodTable();
	}

	private void initRunTimeMethodTable() {
		_methods.put("sendMail", new RTMGLBSendMail());
		_methods.put("eraseData", new RTMGLBEraseData());
		_methods.put("getFreeSpace", new RTMGLBGetFreeSpace());
		_methods.put("getApplicationInfo", new RTMGLBGetApplicationInfo());
		_methods.put("deletePendingItem", new RTMGLBDeletePendingItem());
		_methods.put("sendPendingItem", new RTMGLBSendPendingItem());
	}

	@Override
	public RunTimeMethod function(String functionName)
			throws RunTimeMethodNotFoundException {

		// The key is checked first so that an unknown name raises RunTimeMethodNotFoundException
		// rather than returning null from get.
		if (!_methods.containsKey(functionName)) {
			throw new RunTimeMethodNotFoundException("Method \"" + functionName
					+ "\" was not found in library GLB");
		}

		return _methods.get(functionName);
	}

	@Override
	public Set<String> getFunctionsNames() {
		// This is the map's live key view, not a copy.
		return _methods.keySet();
	}

}
