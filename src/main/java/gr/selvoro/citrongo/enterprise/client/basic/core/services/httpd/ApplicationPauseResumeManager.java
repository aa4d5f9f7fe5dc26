/*
 * Stores two callback strings, one for application pause and one for resume. Each is set by its
 * register method and read by its getter, and unregister clears both; a public static volatile
 * flag is shared by all instances.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

public class ApplicationPauseResumeManager {

	public volatile static boolean _isValidPauseResumeEvent = false; 	

	private String _pauseCallback = null;
	private String _resumeCallback = null;
	
	public ApplicationPauseResumeManager(){
		
	}

	public void registerApplicationPauseCallback(String pCallback) {
		_pauseCallback = pCallback;
	}

	public void registerApplicationResumeCallback(String pCallback) {
		_resumeCallback= pCallback;
	}
	
	public String getApplicationPauseCallback() {
		return _pauseCallback;
	}

	public String getApplicationResumeCallback() {
		return _resumeCallback;
	}

	public void unregister() {
		_pauseCallback = null;
		_resumeCallback = null;
	}

}
