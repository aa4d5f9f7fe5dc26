/*
 * Generic bus event made of a string tag and a Bundle of arguments, with shared string constants
 * for tags and keys.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.events;

import android.os.Bundle;

/**
 * Custom event to be used along the  application's bus
 */
public class BasicBusEvent
{
    public static final String EVENT_UPDATE  = "update";
    public static final String EVENT_CLOSE   = "finish";
    public static final String EVENT_RESTART = "restart";

    public static final String FROM   = "from";
    public static final String ACTION = "action";

    public static final String ANY_ACTIVITY = "any";

    /**
     * Public and writable, so receivers can change them after the event is built.
     */
    public String tag;
    public Bundle args;

    public static class Builder
    {
        /**
         * The builder fills this one object and build returns the same instance every time, so
         * setters called after build still change the event already handed out.
         */
        private BasicBusEvent event = new BasicBusEvent();

        public Builder setTag(String tag)
        {
            event.tag = tag;
            return this;
        }

        public Builder setArgs(Bundle args)
        {
            event.args = args;
            return this;
        }

        public BasicBusEvent build()
        {
            return event;
        }
    }
}
