/*
 * Re-synchronises a table with the server by always running the shared dbExecuteServer in mixed
 * mode, so the call waits for the local-store broadcast. It reads the same options as the plain
 * action except type, plus two flags: 'client' sends an empty cgo.ltid and 'server' sends
 * cgo.fpo=1.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

import org.json.JSONObject;

public class ServiceExecuteResynchAction extends ServiceExecuteAction {
    public ServiceExecuteResynchAction(String action){
        super(action);
    }

    @Override
    protected Response execute(Properties input,String callerID, Properties extras) throws Exception{
        Response response;
        if(CompilationConfiguration.getInstance().isStandalone()){
            response=composeResponse(false,"Standalone App doesn't support this method...");
        }else{
            JSONObject options=new JSONObject(input.getProperty("options"));

            String method=options.optString("method");
            String table=options.optString("table");
            String type="mixed";
            String params=options.optString("parameters");
            boolean clientBool=false;
            boolean serverBool=false;
            // Each flag is true only for '1' or 'true' in any case; any other value, or a missing
            // key, leaves it false. For example, client='TRUE' makes the request send an empty
            // cgo.ltid.
            if(StringUtils.equalsIgnoreCase(options.optString("client"), "1") || StringUtils.equalsIgnoreCase(options.optString("client"), "true")) clientBool=true;
            if(StringUtils.equalsIgnoreCase(options.optString("server"), "1") || StringUtils.equalsIgnoreCase(options.optString("server"), "true")) serverBool=true;
            String headers=options.optString("headers");
            if(method.trim().equalsIgnoreCase("")) method=null;
            if(table.trim().equalsIgnoreCase("")) table=null;
            if(params.trim().equalsIgnoreCase("")) params=null;
            if(headers.trim().equalsIgnoreCase("")) headers=null;

            response = dbExecuteServer(method,params,type,table,headers,callerID,clientBool,serverBool);
        }
        return response;
    }
}
