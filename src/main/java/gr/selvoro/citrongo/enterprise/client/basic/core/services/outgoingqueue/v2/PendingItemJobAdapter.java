/*
 * Converts queued PendingActionItem objects to and from strings for the job queue as Gson JSON.
 * When the build enables encrypted local storage, that JSON also passes through FileProtector.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2;

import com.selvoro.jobqueue.JobAdapter;
import com.google.gson.Gson;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;

public class PendingItemJobAdapter implements JobAdapter<PendingActionItem> {

    private final Gson gson;

    public PendingItemJobAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public String serialize(PendingActionItem pendingActionItem) {
        return CompilationConfiguration.useEncryptedLocalStorage() ? FileProtector.encryptStringValue(gson.toJson(pendingActionItem)) : gson.toJson(pendingActionItem);
    }

    @Override
    public PendingActionItem deserialize(String serialized) {
        // Both methods check the same flag, so decoding mirrors encoding: decrypt first, then
        // parse the JSON.
        return CompilationConfiguration.useEncryptedLocalStorage() ?
                gson.fromJson(FileProtector.decryptStringValue(serialized), PendingActionItem.class) :
                gson.fromJson(serialized, PendingActionItem.class);
    }
}
