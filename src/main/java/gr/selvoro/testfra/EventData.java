/*
 * Holds one calendar event as a mutable bean: its kind, timing, attendees, attachments, reply
 * state, recurrence and text. The String setters for times drop a four-character prefix before
 * parsing a long, and they keep the old value when the input is empty or bad. The comma-separated
 * attendee and resource setters clear and refill a reused list. The response and appointment
 * predicates each compare a stored enum with one constant, so they read false until the matching
 * setter runs. A static helper reads an event's conflict ids from a database query.
 */
package gr.selvoro.testfra;

import android.content.ContentValues;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

import timber.log.Timber;

public class EventData {

    /**
     * Kind of event; while it stays Unknown, both isAppointment and isMeeting return false.
     */
    public enum Type {
        Unknown,
        Appointment,
        Meeting
    }

    /**
     * Role of the event in a recurring series, tested by isSingleEvent, isMasterEvent and
     * isOccurence; all three are false while it stays Unknown.
     */
    public enum AppointmentType {
        Unknown,
        SingleEvent,
        MasterEvent,
        Occurence
    }

    public enum EditMode {
        None,
        New,
        Edit
    }

    public enum ResponseType {
        ACCEPTED,
        TENTATIVELY_ACCEPTED,
        NOT_RESPONDED,
        NO_RESPONSES_RECEIVED,
        NO_ATTENDEES_ACCEPTED,
        NO_ATTENDEES_TENTATIVELY_ACCEPTED,
        NO_ATTENDEES_DECLINED
    }

    /**
     * The user's own reply to the invitation, kept in _myResponseType and read only through the
     * boolean predicates below; the NotSet default matches none of them.
     */
    public enum MyResponseType {
        Accepted,
        Declined,
        NoResponseReceived,
        Organizer,
        Tentative,
        NotSet
    }

    /**
     * An event starts with Importance Low, set where _importance is declared after the properties
     * region.
     */
    public enum Importance {
        Normal,
        High,
        Low
    }

    /**
     * This enum is used to define the availability of a performer in a calendar item
     */
    public enum Availability {

        /**
         * The performer is available by standard.
         */
        Free,

        /**
         * The performer is probably available.
         */
        Tentative,

        /**
         * The performer is busy.
         */
        Busy,

        /**
         * The performer is out of office.
         */
        OutOfOffice
    }

    /**
     * This enum is used to define the repeating mode of a calendar item
     */
    public enum RepeatMode {
        /**
         * No recurrence
         */
        OneTimeEvent,
        /**
         * Occurs every day
         */
        Daily,
        /**
         * occurs every week
         */
        EveryWeek,
        /**
         * occurs every two week
         */
        EveryTwoWeeks,
        /**
         * Occurs every month
         */
        EveryMonth,
        /**
         * occurs every year
         */
        EveryYear
    }

    private Type _eventType = Type.Unknown;
    private AppointmentType _appointmentType = AppointmentType.Unknown;
    private boolean _responseIsRequested;
    private boolean _hasReminder;
    /**
     * getReminderTime subtracts these minutes from _startTime; nothing here ties this value to
     * _hasReminder.
     */
    private int _reminderMinutesBeforeStart;
    private boolean _isAllDayEvent;
    private int _attendeeAccepted;
    private int _attendeeDeclined;
    private int _tentativelyAccepted;
    private boolean _hasOccurred;
    private boolean _hasAttachment;
    private Availability _availability = Availability.Free;
    /**
     * These lists stay null until a setter runs, and their getters return null before that; the
     * String setters create a list on first use.
     */
    private ArrayList<String> _requiredAttendees;
    private ArrayList<String> _optionalAttendees;
    private ArrayList<String> _requiredResources;

    /**
     * Raw strings kept apart from the parsed lists above; no code in this class derives one from
     * the other.
     */
    private String _requiredAttendeesEmail = "";
    private String _optionalAttendeesEmail = "";
    private String _requiredResourcesEmail = "";

    private String _attachmentsPath = "";
    private String _attachmentsList = "";
    private int _attachmentCount;

    private MyResponseType _myResponseType = MyResponseType.NotSet;

    private long _replyTime;

    private RepeatMode _repeatMode = RepeatMode.OneTimeEvent;
    private long _repeatEnd = 0;
    private long _repeatIntervalInMinutes = 0;

    private String _masterId = "";

    private String _organizerName = "";

    private String _location = "";
    /**
     * Comma-separated ids that getConflictIds splits on each call; the field must be non-null when
     * that getter runs.
     */
    private String _conflictIds = "";

    private String _title = "";

    private String _body = "";
    private String _HTMLBody = "";

    private boolean _isCancelled;
    private String _id = "";

    /**
     * The long setters store any unit the caller passes, but getReminderTime treats _startTime as
     * epoch milliseconds.
     */
    private long _startTime;
    private long _endTime;

    //region Properties
    public void setStartTime(String startTime) {
        // Skips the first four characters as a prefix and parses the rest as a long, so
        // "abcd12345" stores 12345. Null, empty or "{null}" input leaves _startTime unchanged.
        // Input shorter than four characters or with a non-numeric tail throws; the exception is
        // logged and the field is also left unchanged.
        try {
            if (checkNotEmpty(startTime)) {
                _startTime = Long.parseLong(startTime.substring(4));
            }
        } catch (Exception e) {
            Timber.d(e, "start time exception");
        }
    }

    public void setStartTime(long startTime) {
        _startTime = startTime;
    }

    public long getStartTime() {
        return _startTime;
    }

    /**
     * Parses the same way as setStartTime(String): it skips a four-character prefix and leaves
     * _endTime as it was on empty, "{null}" or unparsable input.
     */
    public void setEndTime(String endTime) {
        try {
            if (checkNotEmpty(endTime)) {
                _endTime = Long.parseLong(endTime.substring(4));
            }
        } catch (Exception e) {
            Timber.d(e, "end time exception");
        }
    }

    public void setEndTime(long endTime) {
        _endTime = endTime;
    }

    public long getEndTime() {
        return _endTime;
    }

    public boolean hasAttachment() {
        return _hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        _hasAttachment = hasAttachment;
    }

    public boolean hasOccurred() {
        return _hasOccurred;
    }

    public void setHasOccurred(boolean hasOccurred) {
        _hasOccurred = hasOccurred;
    }

    public int getNumberOfTentativelyAccepted() {
        return _tentativelyAccepted;
    }

    public void setNumberOfTentativelyAccepted(int tentativelyAccepted) {
        _tentativelyAccepted = tentativelyAccepted;
    }

    public int getNumberOfAttendeeAccepted() {
        return _attendeeAccepted;
    }

    public void setNumberOfAttendeeAccepted(int attendeeAccepted) {
        _attendeeAccepted = attendeeAccepted;
    }

    public int getNumberOfAttendeeDeclined() {
        return _attendeeDeclined;
    }

    public void setNumberOfAttendeeDeclined(int attendeeDeclined) {
        _attendeeDeclined = attendeeDeclined;
    }

    public boolean isResponseRequested() {
        return _responseIsRequested;
    }

    public void setResponseRequested(boolean responseRequested) {
        _responseIsRequested = responseRequested;
    }

    public void setMyResponseType(MyResponseType myResponseType) {
        _myResponseType = myResponseType;
    }

    /**
     * Each of these predicates is true only for its single MyResponseType constant, so with the
     * NotSet default every one returns false.
     */
    public boolean iAmOrganizer() {
        return _myResponseType == MyResponseType.Organizer;
    }

    public boolean noResponseReceivedOnInvitation() {
        return _myResponseType == MyResponseType.NoResponseReceived;
    }

    public boolean iHaveAcceptedTheInvitation() {
        return _myResponseType == MyResponseType.Accepted;
    }

    public boolean iHaveTentativelyAcceptedTheInvitation() {
        return _myResponseType == MyResponseType.Tentative;
    }

    public boolean iHaveDeclinedTheInvitation() {
        return _myResponseType == MyResponseType.Declined;
    }

    /**
     * Getter  of the ID
     *
     * @return the id of the event
     */
    public String getID() {
        return _id;
    }

    /**
     * Setter  of the ID stirng
     *
     * @param id
     */
    public void setID(String id) {
        _id = id;
    }

    /**
     * Returns false for both null and empty, so callers can test it before using getHTMLBody.
     */
    public boolean hasHTMLBody() {
        return (_HTMLBody != null && _HTMLBody.length() > 0);
    }

    public String getHTMLBody() {
        return _HTMLBody;
    }

    /**
     * Setter  of the HTMLBODY type string
     *
     * @param htmlbody the HTML body of the event
     */
    public void setHTMLBody(String htmlbody) {
        _HTMLBody = htmlbody;
    }

    /**
     * Getter of the organizer's name
     *
     * @return the name of the orgaanizer
     */
    public String getOrganizerName() {
        return _organizerName;
    }

    /**
     * Setter of the organizer's name
     *
     * @param organizername the name of the organizer
     */
    public void setOrganizerName(String organizername) {
        _organizerName = organizername;
    }

    /**
     * returns a list of the ids of conflicts of event
     */
    public ArrayList<String> getConflictIds() {
        // Builds a new list on each call, so changing the list does not touch _conflictIds.
        // String.split drops trailing empty pieces but keeps inner ones: "a,b" gives [a, b],
        // "a,,b" gives [a, , b], and an empty string gives a list holding one empty string.
        ArrayList<String> conflictList = new ArrayList<>();
        String[] conflictedIds = _conflictIds.split(",");
        for (String value : conflictedIds) {
            conflictList.add(value);
        }
        return conflictList;
    }

    public void setConflictIds(String conflictids) {
        _conflictIds = conflictids;
    }

    protected boolean checkNotEmpty(String fieldName) {
        // Treats as missing: null, zero length, anything StringUtils.isEmpty reports as empty, and
        // the literal "{null}" in any letter case. The String time setters use it to skip such
        // values.
        return (fieldName != null && fieldName.length() > 0 && !StringUtils.isEmpty(fieldName) && !StringUtils.equalsIgnoreCase(fieldName, "{null}"));
    }

    public long getReplyTime() {
        return _replyTime;
    }

    /**
     * Same prefix-stripping parse as setStartTime(String); _replyTime keeps its old value on
     * empty, "{null}" or bad input.
     */
    public void setReplyTime(String replytime) {
        try {
            if (checkNotEmpty(replytime)) {
                _replyTime = Long.parseLong(replytime.substring(4));
            }
        } catch (Exception e) {
            Timber.d(e, "reply time exception");
        }
    }

    public int getAttachmentCount() {
        return _attachmentCount;
    }

    public void setAttachmentCount(int attachmentCount) {
        _attachmentCount = attachmentCount;
    }

    public void setMasterId(String masterId) {
        _masterId = masterId;
    }

    public String getMasterId() {
        return _masterId;
    }

    public void setAppointmentType(AppointmentType appointmentType) {
        _appointmentType = appointmentType;
    }

    public boolean isSingleEvent() {
        return _appointmentType == AppointmentType.SingleEvent;
    }

    public boolean isMasterEvent() {
        return _appointmentType == AppointmentType.MasterEvent;
    }

    public boolean isOccurence() {
        return _appointmentType == AppointmentType.Occurence;
    }

    public void setRequiredAttendeesEmail(String requiredAttendeesEmail) {
        _requiredAttendeesEmail = requiredAttendeesEmail;
    }

    public String getRequiredAttendeesEmail() {
        return _requiredAttendeesEmail;
    }

    /**
     * Splits on commas without trimming, so "a, b" stores "a" and " b". The existing list is
     * cleared and refilled in place, so a list passed in through the ArrayList overload is
     * overwritten itself. A null argument throws from split before anything changes.
     */
    public void setRequiredAttendees(String requiredAttendees) {
        String[] attendees = requiredAttendees.split(",");
        if (_requiredAttendees == null) {
            _requiredAttendees = new ArrayList<>();
        }

        if (_requiredAttendees != null) {
            _requiredAttendees.clear();
        }

        for (String value : attendees) {
            _requiredAttendees.add(value);
        }
    }

    /**
     * Stores the caller's list object itself; a later call to the String overload clears and
     * refills that same object.
     */
    public void setRequiredAttendees(ArrayList<String> requiredAttendees) {
        _requiredAttendees = requiredAttendees;
    }

    /**
     * Returns the internal list, or null if it was never set, so changes the caller makes alter
     * this event.
     */
    public ArrayList<String> getRequiredAttendees() {
        return _requiredAttendees;
    }

    public void setOptionalAttendeesEmail(String optionalAttendeesEmail) {
        _optionalAttendeesEmail = optionalAttendeesEmail;
    }

    public String getOptionalAttendeesEmail() {
        return _optionalAttendeesEmail;
    }

    /**
     * Same split, clear and refill behaviour as setRequiredAttendees(String), including the
     * in-place overwrite of a list passed in earlier.
     */
    public void setOptionalAttendees(String optionalAttendees) {
        String[] attendees = optionalAttendees.split(",");
        if (_optionalAttendees == null) {
            _optionalAttendees = new ArrayList<>();
        }

        if (_optionalAttendees != null) {
            _optionalAttendees.clear();
        }

        for (String value : attendees) {
            _optionalAttendees.add(value);
        }
    }

    public void setOptionalAttendees(ArrayList<String> optionalAttendees) {
        _optionalAttendees = optionalAttendees;
    }

    public ArrayList<String> getOptionalAttendees() {
        return _optionalAttendees;
    }

    public ArrayList<String> getRequiredResources() {
        return _requiredResources;
    }

    /**
     * Same split, clear and refill behaviour as the attendee String setters, applied to the
     * resource list.
     */
    public void setRequiredResources(String requiredResources) {
        String[] attendees = requiredResources.split(",");
        if (_requiredResources == null) {
            _requiredResources = new ArrayList<>();
        }

        if (_requiredResources != null) {
            _requiredResources.clear();
        }

        for (String value : attendees) {
            _requiredResources.add(value);
        }
    }

    public void setRequiredResources(ArrayList<String> requiredResources) {
        _requiredResources = requiredResources;
    }

    public void setRequiredResourcesEmail(String requiredResourcesEmail) {
        _requiredResourcesEmail = requiredResourcesEmail;
    }

    public String getRequiredResourcesEmail() {
        return _requiredResourcesEmail;
    }

    public void setAttachmentPath(String attachmentPath) {
        _attachmentsPath = attachmentPath;
    }

    public String getAttachmentPath() {
        return _attachmentsPath;
    }

    public void setAttachmentList(String attachmentList) {
        _attachmentsList = attachmentList;
    }

    public String getAttachmentList() {
        return _attachmentsList;
    }

    public void setIsAllDayEvent(boolean isAllDayEvent) {
        _isAllDayEvent = isAllDayEvent;
    }

    public boolean isAllDayEvent() {
        return _isAllDayEvent;
    }

    public void setHasReminder(boolean hasReminder) {
        _hasReminder = hasReminder;
    }

    public boolean hasReminder() {
        return _hasReminder;
    }

    public void setReminderMinutesBeForeStart(int reminderMinutesBeforeStart) {
        _reminderMinutesBeforeStart = reminderMinutesBeforeStart;
    }

    public int getReminderMinutesBeforeStart() {
        return _reminderMinutesBeforeStart;
    }

    /**
     * Treats _startTime as epoch milliseconds and steps back by the reminder minutes in the
     * default time zone; for example, a start at 10:00 with 15 minutes gives 09:45. It computes a
     * value even when _hasReminder is false.
     */
    public long getReminderTime() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(_startTime);
        c.add(Calendar.MINUTE, -_reminderMinutesBeforeStart);
        return c.getTimeInMillis();
    }

    public void setBody(String body) {
        _body = body;
    }

    public String getBody() {
        return _body;
    }

    public void setEventType(Type eventType) {
        _eventType = eventType;
    }

    /**
     * Both type predicates return false while _eventType is Unknown.
     */
    public boolean isAppointment() {
        return _eventType == Type.Appointment;
    }

    public boolean isMeeting() {
        return _eventType == Type.Meeting;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setLocation(String location) {
        _location = location;
    }

    public String getLocation() {
        return _location;
    }

    public void setAvailability(Availability availability) {
        _availability = availability;
    }

    public Availability getAvailability() {
        return _availability;
    }

    /**
     * Writes the _importance field declared after the properties region, which starts as Low.
     */
    public void setImportance(Importance importance) {
        _importance = importance;
    }

    public Importance getImportance() {
        return _importance;
    }

    public void setIsCancelled(boolean isCancelled) {
        _isCancelled = isCancelled;
    }

    public boolean isCancelled() {
        return _isCancelled;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        _repeatMode = repeatMode;
    }

    public RepeatMode getRepeatMode() {
        return _repeatMode;
    }

    public void setRepeatEnd(long repeatEnd) {
        _repeatEnd = repeatEnd;
    }

    public long getRepeatEnd() {
        return _repeatEnd;
    }

    //endregion

    private Importance _importance = Importance.Low;

    /**
     * Reads the stored conflict-id string for one event through the VM execution context, using
     * only the first returned row. A null id is formatted into the query as the text null. An
     * empty result, a null or empty column, or the exact string "{null}" all give "", never null;
     * this "{null}" check is case-sensitive, unlike checkNotEmpty.
     */
    public static String getConflicId(String eventId) {
        // escape single quotes so the id cannot break out of the SQL literal
        String safeId = eventId != null ? eventId.replace("'", "''") : null;

        ArrayList<ContentValues> dbConflict = VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo", String.format("select _ConflictIds from D0_11499_DB85 where Id='%s'", safeId));

        if (dbConflict != null && dbConflict.size() > 0 &&
                !TextUtils.isEmpty(dbConflict.get(0).getAsString("_ConflictIds")) &&
                !dbConflict.get(0).getAsString("_ConflictIds").equals("{null}")) {
            return dbConflict.get(0).getAsString("_ConflictIds");
        }
        return "";
    }

}
