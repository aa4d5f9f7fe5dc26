/*
 * Keeps one process-wide map from a path string to whether that entry is encrypted and how large
 * it is. The instance is created on first request, and lookups for a path that was never recorded
 * fall back to false and 0.
 */
package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

import java.util.HashMap;
import java.util.Map;

public class SecurePathInfo  {
	
	private static SecurePathInfo instance;
	
	private Map<String, Entries> pathInfo = new HashMap<String, Entries>();
	
	public static SecurePathInfo getInstanceOfSavedPaths() {
		
		if (instance == null) {
			instance = new SecurePathInfo();
		}
		
		return instance;
		
	}
	
	/**
	 * Mapping a path again replaces its earlier encryption flag and size.
	 */
	public void mapEntryWithPath(String path, boolean isEncrypted, long size) {
		pathInfo.put(path, new Entries(isEncrypted, size));
	}
	
	/**
	 * Returns false for an unknown path, the same answer as for a path recorded as not encrypted.
	 */
	public boolean getIfEntryIsEncrypte(String path) {
		
		if (!pathInfo.containsKey(path)) {
			return false;
		} else {
			
			return pathInfo.get(path).getIsEncrypted();
		}
		
	}
	
	public long getSizeOfEntry(String path) {
		
		if (!pathInfo.containsKey(path)) {
			return 0;
		} else {
			
			return pathInfo.get(path).getSizeOfEntry();
		}
	}
	
	public void clearMapping() {
		
		pathInfo.clear();
		
	}
	
	public class Entries {
		
		private boolean isEncryptedEntry;
		private long size;
		
		public Entries(boolean isEnc, long sizeOf) {
			this.isEncryptedEntry = isEnc;
			this.size = sizeOf;
		}
		
		public boolean getIsEncrypted() {
			return this.isEncryptedEntry;
		}
		
		public long getSizeOfEntry() {
			return this.size;
		}
		
		
		
	}

}
