/*
 * Closes the current page by running the back-page action with "nameornumber" forced to 1, which
 * replaces any value given in the action definition.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

public class ClosePageAction extends BackPageAction {
    public ClosePageAction(String apiName) {
        super(apiName);
    }

    @Override
    protected Response execute(Properties actionDefinition, String callerScope, Properties pageDefinition) throws Exception {

        actionDefinition.put("nameornumber", "1");

        return super.execute(actionDefinition, callerScope, pageDefinition);
    }
}
