/*
 * Launch contract: an optional Bundle goes in, then start runs and reports through LaunchEvents.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers;

import android.os.Bundle;

public interface ApplicationLauncher {
	public void setData(Bundle data);
	public void start(LaunchEvents handler);

	public interface LaunchEvents {
		public void launcherCompleted(boolean terminate);
		public void launcherFailed(boolean terminate);
		public void terminate();
	}
}
