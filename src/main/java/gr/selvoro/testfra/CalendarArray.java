package gr.selvoro.testfra;

import java.util.ArrayList;

/**
 * The instance methods other than checkIfReady use the static list, so getInstance must run first or they throw
 * NullPointerException.
 */
public class CalendarArray {
	   private static ArrayList<EventData> instance = null;
	   public static ArrayList<EventData> getInstance() {
	      if(instance == null) {
	         instance = new ArrayList<EventData>();
	         
	      }
	      return instance;
	   }
	   public void add(EventData data){
		   instance.add(data);
	   }
	   public boolean checkIfReady(){
		   return instance != null;
	   }
	   public int size(){
		   return instance.size();
	   }
	   public EventData getIndex(int i){
		   return instance.get(i);
	   }
	   public void remove(int i){
		   instance.remove(i);
	   }
	}
