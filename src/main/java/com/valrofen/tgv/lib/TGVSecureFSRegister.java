package com.valrofen.tgv.lib;

/**
 * The register class for the secure file system
 */
public class TGVSecureFSRegister {
	
   // Stores our secure class member
	private static Class<? extends TGVSecureFS> secureClass = null;
   
   /**
    * Returns the registered secure file system class
    */
	public static Class<? extends TGVSecureFS> getSecureObject() {
	  return secureClass;
	}
	
   
  /**
   * Registers the secure file system class
   */
   public static void register(Class<? extends TGVSecureFS> regClass) {
     secureClass = regClass;
   }
}
