/*
 * Sets a per-application temporary global variable for the caller, and always reports success. The
 * name is prefixed with the caller's app id, so apps sharing the pool keep separate values; app
 * 'A1' and name 'x' give '^^A1^^x^^' under '_WEB_TEMPORARY_'.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

public class SetGlobalAction extends Action {
    public SetGlobalAction(String action){
        super(action);
    }

    @Override
    protected Response execute(Properties input,String callerID, Properties extras) throws Exception{

        String appId=getCallerApplicationId(callerID);

        final String variableName=input.getProperty("name");
        final String variableValue=input.getProperty("value");
        String realName = String.format("^^%s^^%s^^",appId,variableName);
        VariablesPool.getInstance().addGlobalVariable("_WEB_TEMPORARY_", realName, variableValue);
        return composeResponse(true,null);
    }
}
