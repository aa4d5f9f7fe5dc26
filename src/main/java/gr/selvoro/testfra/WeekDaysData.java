/*
 * Holds one week-view entry: week number, year, day, time text, event text, tag and a month value.
 * All of them are set by the constructor and read through getters, with getMonth returning the
 * monthdate field.
 */
package gr.selvoro.testfra;

public class WeekDaysData {

	private int weekNumber;
	private int year;
	private String day;
	private String time;
	private String event;
	private String tag;
	int monthdate;

    public WeekDaysData(int weekNo, int yr, String d, String timeframe, String evt, String tg, int month){
        weekNumber = weekNo;
        year = yr;
        day = d;
        time = timeframe;
        event = evt;
        tag = tg;
        monthdate = month;
    }


	public int getWeekNumber() {
		return weekNumber;
	}
	public int getYear() {
		return year;
	}
	public String getDay() {
		return day;
	}
	public String getTime() {
		return time;
	}
	public String getEvent() {
		return event;
	}

	public String getTag() {
		return tag;
	}

    public int getMonth(){
        return monthdate;
    }
	
}
