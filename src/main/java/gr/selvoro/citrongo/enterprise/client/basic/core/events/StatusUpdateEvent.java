/*
 * Reports the progress or result of a tagged operation: whether it is still running, a Bundle of
 * data and any exception, assembled through Builder.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.events;

import android.os.Bundle;

public class StatusUpdateEvent
{
    public String tag;
    public boolean isRunning;
    public Bundle data;
    public Exception e;

    /**
     * Copies the builder's values at build time; the Bundle is shared by reference, so changes to
     * it are seen through the event.
     */
    private StatusUpdateEvent(Builder builder)
    {
        tag = builder.tag;
        isRunning = builder.isRunning;
        data = builder.data;
        e = builder.e;
    }

    /**
     * Fields not set stay null or false, and each build call returns a new event, so one builder
     * can produce several events.
     */
    public static class Builder
    {
        private String tag;
        private boolean isRunning;
        private Bundle data;
        private Exception e;

        public Builder setTag(String tag)
        {
            this.tag = tag;
            return this;
        }

        public Builder setRunning(boolean running)
        {
            isRunning = running;
            return this;
        }

        public Builder setData(Bundle data)
        {
            this.data = data;
            return this;
        }

        public Builder setException(Exception e)
        {
            this.e = e;
            return this;
        }

        public StatusUpdateEvent build()
        {
            return new StatusUpdateEvent(this);
        }
    }
}
