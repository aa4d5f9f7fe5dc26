/*
 * Pairs a badge id with its count; both are fixed at construction and only read afterwards.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.events;

public class BadgeUpdateEvent
{
    private int badgeCount;
    private String badgeId;

    /**
     * Leaves the id null and the count 0.
     */
    public BadgeUpdateEvent()
    {
    }

    public BadgeUpdateEvent(String id, int count)
    {
        badgeId = id;
        badgeCount = count;
    }

    public String getBadgeId()
    {
        return badgeId;
    }

    public int getBadgeCount()
    {
        return badgeCount;
    }
}
