/*
 * Contract for a job queue with head access through peek and remove, plus a listener told of
 * changes.
 */
package com.selvoro.jobqueue;

import java.util.List;

public interface JobQueue<T> {

    int size();

    void add(T value);

    T peek();

    void remove();

    void remove(T value);

    List<T> list();

    void setListener(Listener<T> listener);

    interface Listener<T> {

        void onAdd(JobQueue<T> queue, T value);

        void onRemove(JobQueue<T> queue);

    }

}
