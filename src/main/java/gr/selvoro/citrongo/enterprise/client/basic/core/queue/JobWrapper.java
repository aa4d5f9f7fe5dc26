package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import com.selvoro.jobqueue.Job;

public class JobWrapper {
    private Job mJobInstance;
    private String mClassName;

    public JobWrapper(Job instance) {
		mJobInstance = instance;
		// Class.forName expects the binary name, which getName returns for top-level, nested and
		// anonymous job classes alike.
		mClassName = instance.getClass().getName();
    }

    public String getClassName() {
        return mClassName;
    }

    public Job getJobInstance() {
        return mJobInstance;
    }
}
