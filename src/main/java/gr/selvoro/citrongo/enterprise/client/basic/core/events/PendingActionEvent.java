package gr.selvoro.citrongo.enterprise.client.basic.core.events;

/**
 * Custom event carrying the network status/type after a connectivity change.
 */
public class PendingActionEvent
{
    // Network status is available.
    public static final int STATUS_NETWORK_AVAILABLE = 1;
    // Network status is not available.
    public static final int STATUS_NETWORK_NOT_AVAILABLE = 0;

    // Holds the networkStatus.
    private int _networkStatus = STATUS_NETWORK_NOT_AVAILABLE;
    // Holds the networkType.
    private int _networkType = 0;

    /**
     * Constructor.
     * @param networkStatus the network status
     * @param networkType the network type
     */
    public PendingActionEvent(int networkStatus, int networkType)
    {
        // Both values are stored as given with no range check, so the status may be neither
        // constant. The field initialisers are overwritten here.
        _networkStatus = networkStatus;
        _networkType = networkType;
    }

    /**
     * Returns the network status.
     * @return _networkStatus
     */
    public int getNetworkStatus()
    {
        return _networkStatus;
    }

    /**
     * Returns the network type.
     * @return _networkType
     */
    public int getNetworkType()
    {
        return _networkType;
    }
}
