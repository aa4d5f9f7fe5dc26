/*
 * Converts jobs to and from JSON strings for the file queue. Each job is wrapped in JobWrapper so
 * JobSerializer records its concrete class.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import com.selvoro.jobqueue.Job;
import com.selvoro.jobqueue.JobAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PendingItemJobAdapter implements JobAdapter<Job> {

    protected Gson mGson;

    public PendingItemJobAdapter() {
        GsonBuilder builder = new GsonBuilder();
        // A hierarchy adapter also covers subclasses of JobWrapper.
        builder.registerTypeHierarchyAdapter(JobWrapper.class, new JobSerializer());
        mGson = builder.create();
    }

    @Override
    public String serialize(Job job) {
        return mGson.toJson(new JobWrapper(job));
    }

    @Override
    public Job deserialize(String serializedString) {
        // Unwraps the job restored by JobSerializer.deserialize.
        return mGson.fromJson(serializedString, JobWrapper.class).getJobInstance();
    }
}
