// Stand-in for the nanotasks library (not served): the work run on a background thread.
package com.nanotasks;

public interface BackgroundWork<T> {
    T doInBackground() throws Exception;
}
