/*
 * Handles the move action by reading the "src" and "dest" properties and passing them to the
 * inherited copyFile with both flags set to true; copyFile decides the outcome and builds the
 * Response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;

import java.util.Properties;

public class MoveFileAction extends CopyFileAction {

    public MoveFileAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerScope, Properties attachment) throws Exception {
        String src = input.getProperty("src");
        String dst = input.getProperty("dest");
        return moveFile(src, dst);
    }

    private Response moveFile(String src, String dst) {
        return copyFile(src, dst, true, true);
    }
}
