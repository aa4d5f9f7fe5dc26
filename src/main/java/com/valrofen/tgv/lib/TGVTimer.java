/*
 * Timer subclass that carries a native context value from the thread constructing it to the
 * timer's own background thread. Each constructor schedules a zero-delay task whose `run` passes
 * that value to `setAlienContext` on the timer thread.
 */
package com.valrofen.tgv.lib;

import java.util.Timer;
import java.util.TimerTask;

public class TGVTimer extends Timer {

    private int alienContext;

    private native int getAlienContext();
    private native void setAlienContext(int alienContext);

    private class TGVTimerInit extends TimerTask {

        private int alienContext;

        public TGVTimerInit(int alienCon) {
            alienContext = alienCon;
        }

        @Override public void run() {
            setAlienContext(alienContext);
        }
    }

    public TGVTimer() {
        super();
        // `getAlienContext` is called here on the constructing thread, while the task's `run`
        // later executes on the timer thread.
        this.schedule(new TGVTimerInit(getAlienContext()), 0);
    }

    public TGVTimer(boolean isDaemon) {
        super(isDaemon);
        this.schedule(new TGVTimerInit(getAlienContext()), 0);
    }
}
