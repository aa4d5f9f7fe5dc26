/*
 * Reacts to a crash-analytics policy change by asking the UI thread, through the VM execution
 * context's handler, to restart the application. The request is sent only when the build
 * configuration enables restarting on such policy updates.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors;

import android.os.Handler;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.CrashAnalyticsPolicyChangeHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

final class RestartAppOnPolicyChangeHandlerAlt implements CrashAnalyticsPolicyChangeHandler {
    @Override
    public void onPolicyChange(boolean enableCrashAnalytics) {
        if(CompilationConfiguration.restartAppOnCrashAnalyticsPolicyUpdate()) {
            // Ask the UI thread to restart the application
            Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
            // Message.obtain makes the UI handler the target, so sendMessage queues the code-only
            // message on that handler's thread.
            Message msg = Message.obtain(uiHandler, 22);
            uiHandler.sendMessage(msg);
        }
    }
}
