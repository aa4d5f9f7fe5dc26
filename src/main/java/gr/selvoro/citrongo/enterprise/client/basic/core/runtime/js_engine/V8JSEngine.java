package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine;

import com.eclipsesource.v8.V8;

import java.util.LinkedList;

import timber.log.Timber;

/**
 * A JavaScript runtime on a thread of its own. The runtime is created on that thread, set up by
 * {@link #setup(V8)}, runs the initial script, and then (when long running) executes every
 * string handed to {@link #postMessage(String)} in order, until {@link #shutdown()} has been
 * requested and the queued messages are done.
 */
public abstract class V8JSEngine extends Thread {

    private final String mScript;
    private final boolean mLongRunning;
    private final LinkedList<String> mMessageQueue = new LinkedList<String>();
    private volatile boolean mShuttingDown = false;
    private volatile boolean mTerminated = false;

    public V8JSEngine(String script, boolean longRunning) {
        mScript = script;
        mLongRunning = longRunning;
    }

    /**
     * Called on the engine thread once the runtime exists, before any script runs.
     */
    protected void setup(V8 runtime) {
    }

    @Override
    public void run() {
        V8 runtime = V8.createV8Runtime();
        try {
            setup(runtime);
            execute(runtime, mScript);
            while (mLongRunning) {
                String message;
                synchronized (this) {
                    while (mMessageQueue.isEmpty() && !mShuttingDown) {
                        wait();
                    }
                    if (mMessageQueue.isEmpty()) {
                        break;
                    }
                    message = mMessageQueue.removeFirst();
                }
                execute(runtime, message);
            }
        } catch (InterruptedException e) {
            Timber.d(e, "JSEngine: interrupted");
        } finally {
            runtime.release();
            mTerminated = true;
        }
    }

    private void execute(V8 runtime, String script) {
        if (script == null || script.length() == 0) {
            return;
        }
        try {
            runtime.executeVoidScript(script);
        } catch (Exception e) {
            Timber.w(e, "JSEngine: script error");
        }
    }

    public synchronized void postMessage(String message) {
        mMessageQueue.add(message);
        notifyAll();
    }

    public synchronized void shutdown() {
        mShuttingDown = true;
        notifyAll();
    }

    public boolean isShuttingDown() {
        return mShuttingDown;
    }

    /** True while the queued messages still run after a shutdown request. */
    public boolean isTerminating() {
        return mShuttingDown && !mTerminated;
    }

    public boolean hasTerminated() {
        return mTerminated;
    }
}
