/*
 * Keeps one instance per native context id from getAlienContext in a Hashtable; each public method
 * throws when that id is zero.
 */
package com.valrofen.tgv.lib;

import java.util.Hashtable;

public class TGVInstanceManager<V> {

	private Hashtable<Integer, V> instanceMap = new Hashtable<Integer, V>();

	public V getInstance() throws TGVRuntimeException {

		int ac = getAlienContext();

		if (ac == 0) {
			throw new TGVRuntimeException("Thread context error");
		}

		// Null if nothing was put for this context.
		V instance = instanceMap.get(ac);

		return instance;
	}

	public void putInstance(V instance) throws TGVRuntimeException {

		int ac = getAlienContext();

		// A second put for the same context throws, so removeInstance must come first.
		if ((ac == 0) || (instanceMap.get(ac) != null)) {
			throw new TGVRuntimeException("Thread context error");
		}

		instanceMap.put(ac, instance);
	}
	
	public void removeInstance() {

		int ac = getAlienContext();

		if (ac == 0) {
			throw new TGVRuntimeException("Thread context error");
		}

		instanceMap.remove(ac);
	}

	private static native int getAlienContext();
}
