/*
 * Thread subclass that stores the integer returned by native `getAlienContext` in every
 * constructor, right after the matching `Thread` constructor runs.
 */
package com.valrofen.tgv.lib;

public class TGVThread extends Thread {

    /**
     * Set during construction, so the value comes from the thread that creates this object, not
     * from the new thread once started.
     */
    private int alienContext;

    private native int getAlienContext();

    public TGVThread() {
        super();
        alienContext = getAlienContext();
    }

    public TGVThread(Runnable r) {
        super(r);
        alienContext = getAlienContext();
    }

    public TGVThread(Runnable r, String threadName) {
        super(r, threadName);
        alienContext = getAlienContext();
    }

    public TGVThread(String threadName) {
        super(threadName);
        alienContext = getAlienContext();
    }

    public TGVThread(ThreadGroup group, Runnable r) {
        super(group, r);
        alienContext = getAlienContext();
    }

    public TGVThread(ThreadGroup group, Runnable r, String threadName) {
        super(group, r, threadName);
        alienContext = getAlienContext();
    }

    public TGVThread(ThreadGroup group, String threadName) {
        super(group, threadName);
        alienContext = getAlienContext();
    }
}
