/*
 * Signals a change in Iris data updating, with a status, the URL involved and an importance flag;
 * the status must be given to the Builder constructor while URL and flag are optional.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.events;

/**
 * Custom event to start updating Iris's data
 */
public class IrisUpdateEvent
{
    /**
     * Status values for the status field; nothing checks them, so any int passed to the Builder is
     * kept as is.
     */
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_FINISHED = 2;

    public String irisUrl;
    public boolean isImportant;
    public int status;

    /**
     * Copies the builder's values, so reusing the builder afterwards does not affect this event.
     */
    private IrisUpdateEvent(Builder builder)
    {
        status = builder.status;
        irisUrl = builder.irisUrl;
        isImportant = builder.isImportant;
    }

    public static class Builder
    {
        private String irisUrl;
        private boolean isImportant;
        private int status;

        /**
         * Status is required here; the URL stays null and the flag false unless set.
         */
        public Builder(int status)
        {
            this.status = status;
        }

        public Builder url(String url)
        {
            this.irisUrl = url;
            return this;
        }

        public Builder important(boolean isImportant)
        {
            this.isImportant = isImportant;
            return this;
        }

        public IrisUpdateEvent build()
        {
            return new IrisUpdateEvent(this);
        }
    }
}
