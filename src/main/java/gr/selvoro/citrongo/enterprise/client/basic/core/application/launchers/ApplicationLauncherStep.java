/*
 * One launch step: run it, then signal success or error.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers;

public interface ApplicationLauncherStep {
	public void execute();
	public void stepExecuted();
	public void stepError();
}
