package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

/**
 * Owner of a restart question: its positive button (RestartApplicationClickListener) restarts the
 * application through this virtual machine.
 */
class RestartDialogHandler {
    final VirtualMachine virtualMachine;

    RestartDialogHandler(VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
    }
}
