/*
 * Immutable holder of one agenda event: title, day, id, start and end time strings, body and a
 * reminder flag, all set once by the constructor.
 */
package gr.selvoro.testfra;

import java.util.Date;

/**
 * One agenda row: an event on a day, with its start and end as "HH:mm".
 */
public class ItemDetails {

    private final String title;
    private final Date day;
    private final String id;
    private final String startTime;
    private final String endTime;
    private final String body;
    private final boolean reminder;

    public ItemDetails(String title, Date day, String id, String startTime, String endTime, String body,
            boolean reminder) {
        this.title = title;
        this.day = day;
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.body = body;
        this.reminder = reminder;
    }

    /**
     * Returns the event's day as it was given. The times of day come from getSTime and getETime.
     */
    public Date getTime() {
        return day;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    /**
     * The start time string exactly as passed in; it is not parsed or checked here.
     */
    public String getSTime() {
        return startTime;
    }

    public String getETime() {
        return endTime;
    }

    /**
     * The reminder flag exactly as passed to the constructor.
     */
    public boolean getReminder() {
        return reminder;
    }
}
