/*
 * Maps library namespaces to library instances. The constructor fills the map with two entries,
 * lookup throws when a name is absent, and the listing methods report names.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.cgo.CGODynamicLibrary;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.glb.GLBDynamicLibrary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DynamicLibraryTable {

	public static final String CGO_LIBRARY = "cgo";
	public static final String GLB_LIBRARY = "glb";
	
	private HashMap<String, DynamicLibrary> _libraries;
	
	public DynamicLibraryTable() {
		_libraries = new HashMap<String, DynamicLibrary>();
		
		// Add libraries
		_libraries.put(CGO_LIBRARY, new CGODynamicLibrary());
		_libraries.put(GLB_LIBRARY, new GLBDynamicLibrary());
	}
	
	public DynamicLibrary executeInLibrary(String libraryName) throws LibraryNotFoundException {
		// containsKey is checked first, so an unknown namespace such as "xyz" raises
		// LibraryNotFoundException instead of returning null.
		if(_libraries.containsKey(libraryName) == false) throw new LibraryNotFoundException("Library \"" + libraryName + "\" not found");
		return _libraries.get(libraryName);
	}
	
	public Set<String> getRegisteredLibrariesNames() {
		// Returns the map's live key view, so removing a name from it also removes that library.
		return _libraries.keySet();
	}
	
	public Set<String> getRegisteredLibraryFunctionsNames(String libraryName) {
		// An unknown library gives a fresh empty set rather than an error.
		if(_libraries.containsKey(libraryName) == false) return new HashSet<String>();
		return _libraries.get(libraryName).getFunctionsNames();
	}
}
