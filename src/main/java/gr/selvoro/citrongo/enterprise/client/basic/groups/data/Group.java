/*
 * Holds one chat group's data and can pass it through an Android Parcel. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order, with the three booleans
 * packed into one array. Two static comparators order groups by unread state or by newest post.
 */
package gr.selvoro.citrongo.enterprise.client.basic.groups.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Date;

public class Group implements Parcelable
{
	public static Comparator<Group> unreadComparator = new UnreadComparator();
	public static Comparator<Group> dateComparator = new DateComparator();

	public String id;
	public String name;
	public boolean hasUnreadMessages;
	public String lastPostBy;
	public boolean isMine;
	public boolean isPrivate;
	public Date lastPostDate;
	public String createdBy;
	public String createdByDate;
	
	
	public Group(String id, String name, boolean hasUnreadMessages, String lastPostBy, Date lastPostDate, boolean isMine, boolean isPrivate, String createdBy, String createdByDate)
	{
		this.id = id;
		this.name = name;
		this.hasUnreadMessages = hasUnreadMessages;
		this.lastPostBy = lastPostBy;
		this.lastPostDate = lastPostDate;
		this.isMine = isMine;
		this.isPrivate = isPrivate;
		this.createdBy = createdBy;
		this.createdByDate = createdByDate;
	}


	@Override
	public String toString() {
		return name;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		// Packing order hasUnreadMessages, isMine, isPrivate must match the indexes read back in
		// Group(Parcel).
		out.writeBooleanArray(new boolean[] {hasUnreadMessages, isMine, isPrivate});
		out.writeString(lastPostBy);
		// lastPostDate must be non-null here or getTime throws; it travels as epoch milliseconds.
		out.writeLong(lastPostDate.getTime());
		out.writeString(createdBy);
		out.writeString(createdByDate);
	}
	
	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		public Group createFromParcel(Parcel in) {
			return new Group(in);
		}
			
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};
	
	private Group(Parcel in) {
		id = in.readString();
		name = in.readString();
		
		// The array length must equal the three values written in writeToParcel.
		boolean[] bools = new boolean[3];
		in.readBooleanArray(bools);
		hasUnreadMessages = bools[0];
		isMine = bools[1];
		isPrivate = bools[2];
		
		lastPostBy = in.readString();

		lastPostDate = new Date(in.readLong());
		
		createdBy = in.readString();
		
		createdByDate = in.readString();
	}


	static class UnreadComparator implements Comparator<Group>
	{
		@Override
		public int compare(Group lgroup, Group rgroup) {
			// Boolean ordering puts false before true, so groups without unread messages sort
			// first.
			return (Boolean.valueOf(lgroup.hasUnreadMessages)).compareTo(rgroup.hasUnreadMessages);
		}
	}

	
	static class DateComparator implements Comparator<Group>
	{
		@Override
		public int compare(Group lgroup, Group rgroup) {
			// Arguments are swapped to sort newest first: a group posted at 10:00 sorts before one
			// posted at 09:00.
			return rgroup.lastPostDate.compareTo(lgroup.lastPostDate);
		}
	}


}
