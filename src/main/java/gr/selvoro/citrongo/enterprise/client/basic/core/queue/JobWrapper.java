package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import com.selvoro.jobqueue.Job;

public class JobWrapper {
    private Job mJobInstance;
    private String mClassName;

    public JobWrapper(Job instance) {
		mJobInstance = instance;
		// Class.forName only accepts canonical names of top-level classes. Nested or anonymous job
		// classes will not deserialize.
		mClassName = instance.getClass().getCanonicalName();
    }

    public String getClassName() {
        return mClassName;
    }

    public Job getJobInstance() {
        return mJobInstance;
    }
}
