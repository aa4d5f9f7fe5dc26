/*
 * Contract for a set of callable methods that are looked up by function name.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries;

import java.util.Set;

public interface DynamicLibrary {

	public RunTimeMethod function(String name) throws RunTimeMethodNotFoundException;
	public Set<String> getFunctionsNames();
	
}
