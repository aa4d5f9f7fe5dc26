/*
 * Holds one group member as built by the group adapter: id, name, presence state and optional
 * avatar url, plus last-message fields that the constructor leaves at their defaults. The static
 * comparators sort users by presence or by name, and both assume the compared field is non-null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.groups.data;

import java.util.Comparator;

public class User
{
    /**
     * The declaration order ONLINE, IDLE, OFFLINE is the order stateComparator uses.
     */
    public enum State {ONLINE, IDLE, OFFLINE};
    public static Comparator<User> stateComparator = new StateComparator();
    public static Comparator<User> nameComparator = new NameComparator();

    public String id;
    public String fullName;
    public State state;
    public String avatarUrl;
    // last one-to-one message with this user ("{dt}<ms>" date) and whether unread ones came in
    public String lastMessageBody;
    public String lastMessageDate;
    public boolean hasNewMessages;

    public User(String id, String fullName, State state, String avatarUrl)
    {
        this.id = id;
        this.fullName = fullName;
        this.state = state;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public String toString() {
        return fullName;
    }

    static class StateComparator implements Comparator<User>
    {
        @Override
        public int compare(User luser, User ruser) {
            // Enum compareTo uses declaration order, so ONLINE users come before IDLE, then
            // OFFLINE.
            return luser.state.compareTo(ruser.state);
        }
    }

    static class NameComparator implements Comparator<User>
    {
        @Override
        public int compare(User luser, User ruser) {
            // Case-sensitive comparison: uppercase names sort before lowercase, and a null
            // fullName throws.
            return luser.fullName.compareTo(ruser.fullName);
        }
    }
}
