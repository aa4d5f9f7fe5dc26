package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

/**
 * Owner of a terminate question: its button (TerminateApplicationClickListener) ends the
 * application and its process.
 */
class TerminateApplicationHandler {
}
