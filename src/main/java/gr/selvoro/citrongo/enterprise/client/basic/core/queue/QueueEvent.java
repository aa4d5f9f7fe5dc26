package gr.selvoro.citrongo.enterprise.client.basic.core.queue;

import com.selvoro.jobqueue.Job;

/**
 * Carries a job and the name of its target queue over EventBus. JobQueueService.onEvent adds the
 * job to the queue with that name.
 */
public class QueueEvent {

    protected Job mJob;
    protected String mQueueName;

    public QueueEvent(Job job, String queueName) {
        mJob = job;
        mQueueName = queueName;
    }

    public Job getJob() {
        return mJob;
    }

    public String getQueueName() {
        return mQueueName;
    }
}
