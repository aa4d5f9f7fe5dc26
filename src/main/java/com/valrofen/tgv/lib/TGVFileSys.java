/*
 * Connects native file-system code to Java: construction starts native setup, card mount and
 * unmount reach native code as true or false, and the secure base path is reported as the only
 * external drive.
 */
package com.valrofen.tgv.lib;

public final class TGVFileSys {
	
	public TGVFileSys() {
		nativeInitFileSys();
	}

	public String[] getExternalDrivePaths() {

		String[] paths = null;
    	TGVFileSecure secureObject;
    	
    	// try and create secure file object.
    	try {
    		secureObject = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    	} catch (Exception e) {
			// Null when the registered secure file system object cannot be created.
			return paths;
		}
    	
    	paths = new String[1];
		paths[0] = secureObject.getSecurePath();
		
		return paths;
	}
	
	public void notifyCardMount() {
		nativeNotifyCardEvent(true);
	}

	public void notifyCardUnmount() {
		nativeNotifyCardEvent(false);	
	}

	private void closeResources() {
		 nativeFreeResources();
	}

	private native void nativeInitFileSys();
	
	/**
     * Native method to release any accumulated resources.
     */
    private native void nativeFreeResources();
	private native void nativeNotifyCardEvent(boolean isMounted);
}
