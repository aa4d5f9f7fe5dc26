/*
 * Broadcasts the app's iris-update intent, restricted to this package and carrying the updater's
 * current update URL under "irisupdateurl", then reports success at once without waiting for any
 * receiver.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.Context;
import android.content.Intent;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.BackgroundUpdater;

import java.util.Properties;

public class ExecuteIrisUpdateAction extends Action {
    public ExecuteIrisUpdateAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties parameters, String callerScriptID, Properties properties) throws Exception {
        // The URL is read at call time, so the broadcast carries whatever the updater holds now.
        BackgroundUpdater updater = BackgroundUpdater.getInstance();
        Context ctx = GlobalApplicationContext.getGlobalApplicationContext();
        // The intent's action string comes from app resources rather than being written here.
        Intent cgoIntent = new Intent(ctx.getString(R.string.intent_iris_update_intent));
        cgoIntent.putExtra("irisupdateurl", updater.getIrisUpdateUrl());
        // the receiver is declared in the manifest, which implicit broadcasts don't reach
        cgoIntent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(cgoIntent);
        return composeResponse(true, null);
    }
}
