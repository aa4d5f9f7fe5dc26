/*
 * Converts one row of calendar event values, held as a ContentValues keyed by column name, into an
 * EventData object. A column is copied only when itemHasValidContentOnField accepts it, so a
 * missing, empty or "{null}" value leaves the matching EventData property as constructed. Text
 * columns are copied as strings, and flag columns become booleans by comparison with 1. Count
 * columns are copied as integers, and code columns are translated into EventData enum values, with
 * unknown codes left unset. A null input yields an empty EventData rather than an exception.
 */
package gr.selvoro.citrongo.enterprise.client.basic.calendar.utilities;

import android.content.ContentValues;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.testfra.EventData;

public class EventDataConverter 
{
	/**
	 * Accepts a field only if the item is non-null, has the key, and the key's string form is
	 * non-empty and is not "{null}" in any letter case, so "{NULL}" is rejected too. The check
	 * uses getAsString, so numeric values pass once they convert to a non-empty string.
	 */
	private static boolean itemHasValidContentOnField(ContentValues item, String field)
	{
		return item != null && item.containsKey(field) && item.getAsString(field) != null && item.getAsString(field).length() > 0 && !StringUtils.equalsIgnoreCase(item.getAsString(field), "{null}");
	}
	
	public static EventData fromContentValuesToEventData(ContentValues dataItem)
	{
		EventData eventDataItem = new EventData();
		
		// The identifier key is "Id", with no leading underscore, unlike most other keys here.
		if (itemHasValidContentOnField(dataItem, "Id"))
		{
			eventDataItem.setID(dataItem.getAsString("Id"));
		}
		
		if (itemHasValidContentOnField(dataItem, "_IsMeeting"))
		{
			boolean isMeeting;
			
			// Unlike the other coded fields, any present value sets a type: 1 gives Meeting, and
			// every other integer, such as 0 or 2, gives Appointment.
			if (dataItem.getAsInteger("_IsMeeting") == 1)
			{
				isMeeting = true;	
			}
			else
			{
				isMeeting = false;
			}
			
			if (isMeeting)
			{
				eventDataItem.setEventType(EventData.Type.Meeting);	
			}
			else
			{
				eventDataItem.setEventType(EventData.Type.Appointment);
			}
		}
		
		if (itemHasValidContentOnField(dataItem, "_AppointmentType"))
		{
			int type;
			
			type = dataItem.getAsInteger("_AppointmentType");
			// Codes 0, 1 and 2 map to SingleEvent, MasterEvent and Occurence. Any other value,
			// such as 3, leaves the appointment type unset.
			if (type == 0)
			{
				eventDataItem.setAppointmentType(EventData.AppointmentType.SingleEvent);
			}
			else if (type == 1)
			{
				eventDataItem.setAppointmentType(EventData.AppointmentType.MasterEvent);
			}
			else if (type == 2)
			{
				eventDataItem.setAppointmentType(EventData.AppointmentType.Occurence);
			}			
		}
		
		if (itemHasValidContentOnField(dataItem, "_MasterId"))
		{
			eventDataItem.setMasterId(dataItem.getAsString("_MasterId"));
		}
		
		if (itemHasValidContentOnField(dataItem, "_Title"))
		{
			eventDataItem.setTitle(dataItem.getAsString("_Title"));
		}
		
		if (itemHasValidContentOnField(dataItem, "_Location"))
		{
			eventDataItem.setLocation(dataItem.getAsString("_Location"));
		}
		
		if (itemHasValidContentOnField(dataItem, "_StartTime"))
		{
			// Start and end times are copied as raw strings, with no parsing or ordering check
			// here.
			eventDataItem.setStartTime(dataItem.getAsString("_StartTime"));
		}
		
		if (itemHasValidContentOnField(dataItem, "_EndTime"))
		{
			eventDataItem.setEndTime(dataItem.getAsString("_EndTime"));
		}
		
		if (itemHasValidContentOnField(dataItem, "_Body"))
		{
			eventDataItem.setBody(dataItem.getAsString("_Body"));
		}
		
		if (itemHasValidContentOnField(dataItem, "_HTMLBody"))
		{
			eventDataItem.setHTMLBody(dataItem.getAsString("_HTMLBody"));
		}
		
		if (itemHasValidContentOnField(dataItem, "_AllDayEvent"))
		{
			boolean allDayEvent;
			
			// Flag columns read as true only for exactly 1, so a stored 2 or -1 becomes false.
			allDayEvent = dataItem.getAsInteger("_AllDayEvent") == 1;
			eventDataItem.setIsAllDayEvent(allDayEvent);
		}
		
		if (itemHasValidContentOnField(dataItem, "_hasAttachment"))
		{
			boolean hasAttachment;
			
			hasAttachment = dataItem.getAsInteger("_hasAttachment") == 1;
			eventDataItem.setHasAttachment(hasAttachment);
		}

        // "AttachmentsCount" also has no leading underscore. It is copied independently of
        // _hasAttachment, so the two values are not reconciled.
        if (itemHasValidContentOnField(dataItem, "AttachmentsCount"))
        {
            int count;

            count = dataItem.getAsInteger("AttachmentsCount");
            eventDataItem.setAttachmentCount(count);
        }
		
		if (itemHasValidContentOnField(dataItem, "_IsReminderSet"))
		{
			boolean isReminderSet;
			
			isReminderSet = dataItem.getAsInteger("_IsReminderSet") == 1;
			eventDataItem.setHasReminder(isReminderSet);
		}
		
		if (itemHasValidContentOnField(dataItem, "_ReminderMinutesBeforeStart"))
		{
			// Minutes are copied as stored, and zero or negative values are not rejected.
			eventDataItem.setReminderMinutesBeForeStart(dataItem.getAsInteger("_ReminderMinutesBeforeStart"));
		}		
		
		if (itemHasValidContentOnField(dataItem, "_Availability"))
		{
			int availabilityType;
			
			availabilityType = dataItem.getAsInteger("_Availability");
			
			// Availability codes 0 to 3 map in order to Free, Tentative, Busy and OutOfOffice. A
			// code such as 4 leaves availability unset.
			if (availabilityType == 0)
			{
				eventDataItem.setAvailability(EventData.Availability.Free);
			}
			else if (availabilityType == 1)
			{
				eventDataItem.setAvailability(EventData.Availability.Tentative);
			}
			else if (availabilityType == 2)
			{
				eventDataItem.setAvailability(EventData.Availability.Busy);
			}
			else if (availabilityType == 3)
			{
				eventDataItem.setAvailability(EventData.Availability.OutOfOffice);
			}
		}
		
		if (itemHasValidContentOnField(dataItem, "_Importance"))
		{
			int importanceType;
			
			importanceType = dataItem.getAsInteger("_Importance");
			
			// Importance codes 0, 1 and 2 map to Low, Normal and High, and any other code leaves
			// importance unset.
			if (importanceType == 0)
			{
				eventDataItem.setImportance(EventData.Importance.Low);
			}
			else if (importanceType == 1)
			{
				eventDataItem.setImportance(EventData.Importance.Normal);
			}
			else if (importanceType == 2)
			{
				eventDataItem.setImportance(EventData.Importance.High);
			}
		}			
		
		if (itemHasValidContentOnField(dataItem, "_IsCancelled"))
		{
			boolean isCancelled;
			
			isCancelled = dataItem.getAsInteger("_IsCancelled") == 1;
			eventDataItem.setIsCancelled(isCancelled);
		}
		
		if (itemHasValidContentOnField(dataItem, "_OrganizerName"))
		{
			String organizerName;
			
			organizerName = dataItem.getAsString("_OrganizerName");
			eventDataItem.setOrganizerName(organizerName);
		}
		
		// Attendee and resource lists arrive as single strings and are stored unsplit, with names
		// and email addresses kept in separate columns.
		if (itemHasValidContentOnField(dataItem, "_RequiredAttendees"))
		{
			String requiredAttendees;
			
			requiredAttendees = dataItem.getAsString("_RequiredAttendees");
			eventDataItem.setRequiredAttendees(requiredAttendees);
		}
		
		if (itemHasValidContentOnField(dataItem, "_RequiredAttendeesEmail"))
		{
			String requiredAttendeesEmail;
			
			requiredAttendeesEmail = dataItem.getAsString("_RequiredAttendeesEmail");
			eventDataItem.setRequiredAttendeesEmail(requiredAttendeesEmail);
		}
		
		
		if (itemHasValidContentOnField(dataItem, "_OptionalAttendees"))
		{
			String optionalAttendees;
			
			optionalAttendees = dataItem.getAsString("_OptionalAttendees");
			eventDataItem.setOptionalAttendees(optionalAttendees);
		}
		
		if (itemHasValidContentOnField(dataItem, "_OptionalAttendeesEmail"))
		{
			String optionalAttendeesEmail;
			
			optionalAttendeesEmail = dataItem.getAsString("_OptionalAttendeesEmail");
			eventDataItem.setOptionalAttendeesEmail(optionalAttendeesEmail);
		}
		
		if (itemHasValidContentOnField(dataItem, "_Resources"))
		{
			String resources;
			
			resources = dataItem.getAsString("_Resources");
			eventDataItem.setRequiredResources(resources);
		}	
		
		if (itemHasValidContentOnField(dataItem, "_ResourcesEmail"))
		{
			String resourcesEmail;
			
			resourcesEmail = dataItem.getAsString("_ResourcesEmail");
			eventDataItem.setRequiredResourcesEmail(resourcesEmail);
		}	
		
		if (itemHasValidContentOnField(dataItem, "_IsOccured"))
		{
			boolean hasOccured;
			
			hasOccured = dataItem.getAsInteger("_IsOccured") == 1;
			eventDataItem.setHasOccurred(hasOccured);
		}	
		
		if (itemHasValidContentOnField(dataItem, "_ResponseRequested"))
		{
			boolean responseRequested;
			
			responseRequested = dataItem.getAsInteger("_ResponseRequested") == 1;
			eventDataItem.setResponseRequested(responseRequested);
		}
		
		if (itemHasValidContentOnField(dataItem, "_MyResponseType"))
		{
			int responseType;
			
			responseType = dataItem.getAsInteger("_MyResponseType");
			
			// Response codes 0 to 4 map to Accepted, Declined, NoResponseReceived, Organizer and
			// Tentative. A value outside that range leaves the response type unset.
			if (responseType == 0)
			{
				eventDataItem.setMyResponseType(EventData.MyResponseType.Accepted);
			}
			else if (responseType == 1)
			{
				eventDataItem.setMyResponseType(EventData.MyResponseType.Declined);
			}
			else if (responseType == 2)
			{
				eventDataItem.setMyResponseType(EventData.MyResponseType.NoResponseReceived);
			}
			else if (responseType == 3)
			{
				eventDataItem.setMyResponseType(EventData.MyResponseType.Organizer);
			}
			else if (responseType == 4)
			{
				eventDataItem.setMyResponseType(EventData.MyResponseType.Tentative);
			}
		}
		
		if (itemHasValidContentOnField(dataItem, "_ReplyTime"))
		{
			String replyTime;
			
			replyTime = dataItem.getAsString("_ReplyTime");
			eventDataItem.setReplyTime(replyTime);
		}						
		
		if (itemHasValidContentOnField(dataItem, "_ConflictIds"))
		{
			String conflictIds;
			
			conflictIds = dataItem.getAsString("_ConflictIds");
			eventDataItem.setConflictIds(conflictIds);
		}		
		
		if (itemHasValidContentOnField(dataItem, "_AttendeeAccepted"))
		{
			int numberOfAttendeeAccepted;
			
			// The three attendee counts are copied as stored integers, with no range check.
			numberOfAttendeeAccepted = dataItem.getAsInteger("_AttendeeAccepted");
			eventDataItem.setNumberOfAttendeeAccepted(numberOfAttendeeAccepted);
		}
		
		if (itemHasValidContentOnField(dataItem, "_Declined"))
		{
			int numberOfAttendeeDeclined;
			
			numberOfAttendeeDeclined = dataItem.getAsInteger("_Declined");
			eventDataItem.setNumberOfAttendeeDeclined(numberOfAttendeeDeclined);
		}
		
		if (itemHasValidContentOnField(dataItem, "_TentativelyAccepted"))
		{
			int numberOfTentativelyAccepted;
			
			numberOfTentativelyAccepted = dataItem.getAsInteger("_TentativelyAccepted");
			eventDataItem.setNumberOfTentativelyAccepted(numberOfTentativelyAccepted);
		}
		
		// Returned even when no field was accepted, so callers get a non-null EventData for every
		// input.
		return eventDataItem;
	}
}
