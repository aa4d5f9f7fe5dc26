/*
 * Declares how event ids are paired with callback strings and how named listener objects are
 * registered; implementations decide storage, uniqueness and what the boolean results mean.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine;

public interface RegisterEventHolder {

	void addEventInfoWithCallback(String eventId, String callback);
	void removeEventInfo(String eventId);
	String getCallbackForEventInfo(String eventId);
	void addRegisteredListener(String name, Object listener);
	boolean addRegisteredListenerUnique(String name, Object listener);
	boolean unregisterListener(Object listener);
	void addRegisteredAppEvent(String name, Object listener);
	
}
