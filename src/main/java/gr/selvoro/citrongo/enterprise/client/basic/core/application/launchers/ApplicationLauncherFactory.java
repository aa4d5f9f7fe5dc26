/*
 * Maps each launcher type to a new launcher bound to the given activity; callers then pass data
 * and call start.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers;

import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.updateinstalls.InstallUpdatesLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.userauthenticated.DemoCreateAccountLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.userauthenticated.UserAuthenticatedLauncher;

public class ApplicationLauncherFactory {
	public enum ApplicationLauncherType {UserAuthenticateAppZoneServerURLFullConfig,
									UserAuthenticateFullConfig,
									CreateDemoAccountLauncher,
									UpdateInstaller,
									StandAloneLauncher};
		
	public static ApplicationLauncher createLauncher(Activity context, ApplicationLauncherType launcherType) {
		ApplicationLauncher launcher = null;
		
		if (launcherType==ApplicationLauncherType.UserAuthenticateAppZoneServerURLFullConfig) {
			// This variant differs from UserAuthenticateFullConfig only by the extra true
			// argument.
			launcher = new UserAuthenticatedLauncher(context, true);
		} else if (launcherType==ApplicationLauncherType.UserAuthenticateFullConfig) {
			launcher = new UserAuthenticatedLauncher(context);
		} else if (launcherType==ApplicationLauncherType.CreateDemoAccountLauncher) {
			launcher = new DemoCreateAccountLauncher(context);
		} else if (launcherType==ApplicationLauncherType.UpdateInstaller) {
			launcher = new InstallUpdatesLauncher(context);
		} else if (launcherType==ApplicationLauncherType.StandAloneLauncher) {
			// StandAloneLauncher yields null, and so does a null type, since it matches no branch;
			// callers must check for null before setData or start.
			return null;
		}
		return launcher;		
	}
}
