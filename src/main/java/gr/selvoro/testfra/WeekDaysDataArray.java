/*
 * Wraps an ArrayList of WeekDaysData with add, size, indexed get and indexed remove; an index out
 * of range throws as ArrayList does.
 */
package gr.selvoro.testfra;

import java.util.ArrayList;

public class WeekDaysDataArray {

	private ArrayList<WeekDaysData> thedata = new ArrayList<WeekDaysData>();
	
	public void add(WeekDaysData dt){
		thedata.add(dt);
	}
	
	public int size(){
		return thedata.size();
	}
	
	public WeekDaysData getIndex(int i){
		return thedata.get(i);
	}
	
	public void remove(int i){
		thedata.remove(i);
	}

}
