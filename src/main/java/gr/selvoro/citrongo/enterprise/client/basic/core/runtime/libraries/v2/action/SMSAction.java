/*
 * Passes the "phonenumber" parameter to the virtual machine's cgo:sms action and returns success
 * without checking that action's outcome.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

public class SMSAction extends Action {

	public SMSAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties parameters, String callerScope, Properties out) throws Exception {

		String phoneNumber = parameters.getProperty("phonenumber");

		// The number is placed unchanged inside single quotes: 5550100 gives cgo:sms('5550100').
		String goAction = String.format("cgo:sms('%s')", phoneNumber);

		// execute the action
		VirtualMachine.getVMExecutionContext().executeAction("", goAction, null);

		return composeResponse(true, null);

	}

}
