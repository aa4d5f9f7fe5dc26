/*
 * Builds a label "<app_version_id>-Android-<versionName>-en_US.apk" from a string resource and the
 * installed package's versionName. For example, versionName 2.1 gives
 * "<id>-Android-2.1-en_US.apk". The fixed fallback is returned if the app's own package lookup
 * fails.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import gr.selvoro.citrongo.enterprise.client.basic.R;

public class ApplicationVersionInfo
{
	public static String getVersionString(Context context)
	{
		String result = "Unknown-Android-0.0.0-en_US.apk";
	
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = context.getResources().getString(R.string.app_version_id)	+ "-Android-" + pInfo.versionName + "-en_US.apk";
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return result;
	}
}
