/*
 * Looks up a named parameter of the page that belongs to the caller's scope and returns it as the
 * value of a success response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.ApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

public class GetParameterAction extends Action {

    public GetParameterAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {

        String paramName = input.getProperty("name");


        // The page is found from the scope that ActionManager derives from callerID. When no page
        // matches or the parameter is absent, the value is an empty string rather than null, and
        // success is still reported.
        ApplicationPage applicationPage = VirtualMachine.getVMExecutionContext().getPageFromScope(ActionManager.getCallerScope(callerID));
        return composeResponse(
                null,
                (applicationPage != null && applicationPage.getPageParameters().getAsString(paramName) != null ? applicationPage.getPageParameters().getAsString(paramName) : ""),
                true,
                null);
    }
}
