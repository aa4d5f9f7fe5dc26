/*
 * Holds one process-wide list of strings, created lazily by getInstance; the add and clearList
 * instance methods act on that same static list.
 */
package gr.selvoro.testfra;

import java.util.ArrayList;

public class AgendaObjectsArray {

	private static ArrayList<String> instance = null; 
	
	 public static ArrayList<String> getInstance(){
		if (instance == null){
			instance = new ArrayList<String>(); 
		}
		return instance;
	}
	
	public void add(String data) {
		instance.add(data);
		
    }
	

	public void clearList() {
		instance.clear();
    }
}
