/*
 * Produces an identifier string for this installation, computed once, stored in a file under the
 * app's data directory and cached in a static field for the process. When the file is missing or
 * empty, the first call writes a device-type prefix plus the Android ID. The file is then read
 * back, so the stored value, not the isTablet argument, decides later results.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware;

import android.content.Context;
import android.provider.Settings;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UniqueDeviceIdentifier {

	private static final String INSTALLATION_UUID_FILE = "installation.uuid"; 
	private static String _sid = null; 
	
	public synchronized static String getId(Context context, boolean isTablet) {
		if (_sid == null) { 
			File installation = new File(FileSystemLocations.getStoreDataDirPath(), INSTALLATION_UUID_FILE); 
			try { 
				if (!installation.exists() || installation.length() == 0)
		 			writeInstallationFile(installation, isTablet); 
				_sid = readInstallationFile(installation); 
				} catch (Exception e) { 
					// Any failure caches the bare prefix instead. Because _sid is then non-null,
					// the file is not tried again for the rest of the process.
					_sid = isTablet ? "Tablet" : "ANEmulator";
				}
		} 
		return _sid; 
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
		// Reads the whole file and decodes it with the platform default charset, matching the
		// getBytes call used when writing.
		byte[] bytes = new byte[(int) f.length()]; f.readFully(bytes);
		return new String(bytes); 
		} finally { f.close(); }
	} 
	
	private static void writeInstallationFile(File installation, boolean isTablet) throws IOException { 
		String id = getUniqueId(isTablet); 
		FileOutputStream out = new FileOutputStream(installation); 
		try {
		out.write(id.getBytes()); 
		} finally { out.close(); } } 
		
	// device type prefix followed by the Android ID
	private static String getUniqueId(boolean isTablet) {
		String deviceId = isTablet ? "Tablet" : "ANEmulator"; 
		deviceId += Settings.Secure.getString(GlobalApplicationContext.getGlobalApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		return deviceId;
	}
}
