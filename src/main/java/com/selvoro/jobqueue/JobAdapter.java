/*
 * Converts jobs to single text lines and back for storage.
 */
package com.selvoro.jobqueue;

public interface JobAdapter<T extends Job> {

    T deserialize(String data);

    String serialize(T job);

}
