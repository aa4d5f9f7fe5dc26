/*
 * Carries the result of loading the application list: a tag, a running flag, the list of
 * AppZoneApplication entries and any exception, collected in Builder and copied into a new event
 * by build.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.events;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;

import java.util.ArrayList;

/**
 * This class holds an event for getting the app's list
 */
public class AppZoneAppsListEvent
{
    public String tag;
    public boolean isRunning;
    public ArrayList<AppZoneApplication> data;
    public Exception e;

    /**
     * Copies the builder's values when build runs, so later setter calls on the builder leave this
     * event unchanged; the list reference is shared.
     */
    private AppZoneAppsListEvent(Builder builder)
    {
        tag = builder.tag;
        isRunning = builder.isRunning;
        data = builder.data;
        e = builder.e;
    }

    /**
     * Unset fields remain null or false, and every build call returns a distinct event.
     */
    public static class Builder
    {
        private String tag;
        private boolean isRunning;
        private ArrayList<AppZoneApplication> data;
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

        public Builder setData(ArrayList<AppZoneApplication> data)
        {
            this.data = data;
            return this;
        }

        public Builder setException(Exception e)
        {
            this.e = e;
            return this;
        }

        public AppZoneAppsListEvent build()
        {
            return new AppZoneAppsListEvent(this);
        }
    }
}
