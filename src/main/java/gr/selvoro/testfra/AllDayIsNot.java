/*
 * Holder of four strings, a begin time, an end time, an id and a timestamp, set once by the
 * constructor in argument order and only read back through the getters.
 */
package gr.selvoro.testfra;

public class AllDayIsNot {

    private String timeBeg;
    private String timeEnd;
    private String id;
    private String timestamp;
    
    
    public AllDayIsNot(String first, String sec, String third,String fourth){
        this.timeBeg = first;
        this.timeEnd = sec;
        this.id = third;
        this.timestamp = fourth;
    }
	
    public String getStTime() {
	     return this.timeBeg;
    }

    public String getETime() {
	     return this.timeEnd;
    }

    public String getIds() {
	     return this.id;
   }
    
    public String getTimeSt() {
	     return this.timestamp;
   }
}
