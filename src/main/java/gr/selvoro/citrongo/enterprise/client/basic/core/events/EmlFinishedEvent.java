package gr.selvoro.citrongo.enterprise.client.basic.core.events;

/**
 * Event without payload signalling that EML handling has finished
 */
public class EmlFinishedEvent
{
    /**
     * Carries no data; receivers act on the event type alone.
     */
    public EmlFinishedEvent()
    {
    }
}
