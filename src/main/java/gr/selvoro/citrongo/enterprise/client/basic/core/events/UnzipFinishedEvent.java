package gr.selvoro.citrongo.enterprise.client.basic.core.events;

/**
 * Custom event to identify that a file has been decompressed into the file system
 */
public class UnzipFinishedEvent
{
    /**
     * Package-private with no getter, so only classes in this package can read the name.
     */
    String fileName = null;

    public UnzipFinishedEvent(String fileName)
    {
        this.fileName = fileName;
    }
}
