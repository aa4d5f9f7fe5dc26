/*
 * Holds one chat message with its direction (IN or OUT), date, avatar and the other party's name
 * and avatar, set once by the constructor.
 */
package gr.selvoro.citrongo.enterprise.client.basic.groups.data;

import java.util.Date;

public class Message
{
	public static enum Type
	{
		IN,
		OUT
	}
	
	public String id;
	public String body;
	public Date date;
	public Type type;
	public String avatarUrl;
	public String otherPartyFullName;
	
	public String otherPartyAvatarUrl;
	
	
	public Message(String id, String body, Date date, Type type, String avatarUrl, String otherPartyFullName, String otherPartyAvatarUrl)
	{
		this.id = id;
		this.body = body;
		this.date = date;
		this.type = type;
		this.avatarUrl = avatarUrl;
		this.otherPartyFullName = otherPartyFullName;
		this.otherPartyAvatarUrl = otherPartyAvatarUrl;
	}
	
}
