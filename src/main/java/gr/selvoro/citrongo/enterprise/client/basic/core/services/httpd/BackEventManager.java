/*
 * Holds one callback string, fixed when the object is built and returned unchanged by its getter.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

public class BackEventManager {
	   
    private String _jsCallback = null; 
   
    public BackEventManager (String pJSCallback) {  
    	_jsCallback = pJSCallback; 
    }  
   
    public String getJSCallback() {
		return _jsCallback; 
	}   
}
