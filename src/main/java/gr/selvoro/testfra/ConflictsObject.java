/*
 * Holds the five display strings of one conflicting event: subject, location, date, start time and
 * end time. They are set once in the constructor and read through getters, and the class is
 * Serializable so a list of them can be passed as an Intent extra.
 */
package gr.selvoro.testfra;

import java.io.Serializable;

public class ConflictsObject implements Serializable{

	/**
	 * These empty defaults are always overwritten by the constructor arguments, which may be null.
	 */
	String _conflictedSubject="";
	String _conflictedLocation="";
	String _conflictedDate="";
	String _conflictedStartTime="";
	String _conflictedEndTime="";
	private static final long serialVersionUID = 1L;

	public ConflictsObject(String subject,String loc,String date,String timestart,String endtim){
		_conflictedSubject = subject;
		_conflictedLocation=loc;
		_conflictedDate=date;
		_conflictedStartTime=timestart;
		_conflictedEndTime=endtim;
	}

	public String getConflictedSubject(){
		return _conflictedSubject; 
	}

	public String getConflictedLocation(){
		return _conflictedLocation;
	}

	public String getConflictedDate(){
		return _conflictedDate;
	}

	public String getConflictedStartTime(){
		return _conflictedStartTime;
	}

	public String getConflictedEndTime(){
		return _conflictedEndTime;
	}

}
