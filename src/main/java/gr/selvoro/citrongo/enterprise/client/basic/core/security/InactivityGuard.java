/*
 * Counts down a configurable idle period and, when it expires, asks the VM's UI-thread handler to
 * show the lock screen. setInactivityTimeout creates the WatchCounter, and it must run before
 * start, restart or userInteracted have any timer to act on. start arms the countdown,
 * userInteracted restarts it from full length, stop discards the timer, and terminate also clears
 * the context and the auto-lock flag. The shared _isAllreadyLocked flag gates the flow: once
 * expiry or setManualLock sets it, start and userInteracted do nothing until restart clears it.
 * One lazily created instance holds all this state.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

import timber.log.Timber;

public class InactivityGuard {

    private static InactivityGuard _instance;

    /**
     * The handler that onFinish actually posts to. The no-argument Handler binds to the Looper of
     * the thread that first calls getInstance. Expiry is ignored until setContext has supplied a
     * context, while the change-passphrase dialog is visible, and when already locked, so one lock
     * screen is sent per lock.
     */
    private Handler _timeoutHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (_context != null && !_isAllreadyLocked && !GlobalApplicationContext.isChangePassphraseDialogVisible()) {
                _isAllreadyLocked = true;
                displayLockScreen();
            }
        }

        private void displayLockScreen() {
            // The locked flag was already set above, so with activity locking disabled the guard
            // still counts as locked, but no screen is shown.
            if (CompilationConfiguration.useActivityLocking()) {
                GlobalApplicationContext.setScreenIsLocked(true);
                VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents().sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayLockScreen);
            }
        }
    };

    private Context _context = null;
    /**
     * Replaced by setInactivityTimeout and set to null by stop and terminate; every method checks
     * it for null before use.
     */
    private volatile WatchCounter _countDownTimer = null;
    /**
     * Set by expiry or setManualLock; cleared only by restart or setManualLock(false).
     */
    private boolean _isAllreadyLocked = false;
    private boolean _isContextInitialised = false;
    private boolean _isTimeoutInitialised = false;
    private boolean _isCounterRunning = false;
    private boolean _shouldAutoLockOnInactivity = false;

    private long _inactivityTimeout;

    private InactivityGuard() {

    }

    public static InactivityGuard getInstance() {
        if (_instance == null)
            _instance = new InactivityGuard();

        return _instance;

    }

    /**
     * Applies the same lock check as the anonymous handler above, but reads state through the
     * singleton and does not require a context.
     */
    private static class TimeoutHandler extends Handler {

        public void handleMessage(Message msg) {
            if (!InactivityGuard.getInstance()._isAllreadyLocked && !GlobalApplicationContext.isChangePassphraseDialogVisible()) {
                InactivityGuard.getInstance()._isAllreadyLocked = true;
                displayLockScreen();
            }
        }

        private void displayLockScreen() {
            if (CompilationConfiguration.useActivityLocking()) {
                GlobalApplicationContext.setScreenIsLocked(true);
                VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents().sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayLockScreen);
            }
        }
    }

    /**
     * Needed before expiry can lock; see the check in the handler.
     */
    public void setContext(Context context) {
        _context = context;
        _isContextInitialised = true;
    }

    public void userInteracted() {

        // Resets only while counting and unlocked; cancel followed by start restarts the full
        // period instead of resuming.
        if (_countDownTimer != null && _isCounterRunning && !_isAllreadyLocked) {
            Timber.d("user interacted, counter instance" + _countDownTimer.toString());
            _countDownTimer.cancel();
            _countDownTimer.start();

        }

    }

    /**
     * Does nothing when no timer exists. The locked flag is left as it is.
     */
    public void terminate() {
        if (_countDownTimer != null) {
            Timber.d("terminate, counter instance" + _countDownTimer.toString());
            _countDownTimer.cancel();
            _countDownTimer = null;
            _isTimeoutInitialised = false;
            _context = null;
            _isContextInitialised = false;
            _isCounterRunning = false;
            _shouldAutoLockOnInactivity = false;

        }

    }

    public void start() {

        // Unlike userInteracted, works even when the counter was not running, as long as a timeout
        // has been set.
        if (!_isAllreadyLocked && _countDownTimer != null) {
            Timber.d("start, counter instance" + _countDownTimer.toString());

            _countDownTimer.cancel();
            _countDownTimer.start();
            _isCounterRunning = true;

        }
    }

    /**
     * Keeps the context and the auto-lock flag, so a later setInactivityTimeout can make the guard
     * initialised again.
     */
    public void stop() {
        if (_countDownTimer != null) {
            Timber.d("stop, counter instance" + _countDownTimer.toString());
            _countDownTimer.cancel();
            _countDownTimer = null;
            _isCounterRunning = false;
            _isTimeoutInitialised = false;
        }

    }

    private class WatchCounter extends CountDownTimer {

        public WatchCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Renames the thread that constructs the timer; CountDownTimer starts no thread of its
            // own.
            final Thread currentThread = Thread.currentThread();
            currentThread.setName("InactivityGuard-WatchCounter thread");
        }

        public void onTick(long millisUntilFinished) {
            // Ticks arrive about once a second (see setInactivityTimeout) and are logged on
            // multiples of five seconds; for example, 3725000 ms gives 3725 s, logged as 1h 2m 5s.
            final int secondsToFinish = (int) (millisUntilFinished / 1000);
            if (secondsToFinish % 5 == 0) {
                final int hours = secondsToFinish / 3600;
                final int minutes = (secondsToFinish - (hours * 3600)) / 60;
                final int seconds = (secondsToFinish - (hours * 3600) - (minutes * 60));
                Timber.d(String.format("time to lock %dh %dm %ds", hours, minutes, seconds));
            }

        }

        public void onFinish() {
            Timber.d("autolock timer expired-locking application...");

            // Posts to the handler instead of locking directly, so the lock checks run on the
            // handler's thread.
            _timeoutHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Reset the timeout
     */
    public void restart() {

        // Also restarts a counter that is not running when auto-lock is enabled, so a configured
        // but idle timer starts here.
        if (_countDownTimer != null && (_isCounterRunning || _shouldAutoLockOnInactivity)) {
            Timber.d("restart, counter instance" + _countDownTimer.toString());
            _countDownTimer.cancel();
            _countDownTimer.start();
            _isCounterRunning = true;
        }

        // Unlocks even when no timer exists.
        _isAllreadyLocked = false;
    }

    public boolean isAllreadyLocked() {
        return _isAllreadyLocked;
    }

    public void setManualLock(boolean isManualLocked) {
        _isAllreadyLocked = isManualLocked;
    }

    public boolean isInitialised() {
        return _isContextInitialised && _isTimeoutInitialised;
    }

    public void setInactivityTimeout(int minutes) {

        // Zero or negative values are ignored, and the current timer and timeout stay in place.
        if (minutes > 0) {
            // The product is computed in int before being stored as long; 5 minutes gives 300000
            // ms, and values up to 35791 minutes fit.
            _inactivityTimeout = minutes * 60 * 1000;
            if (_countDownTimer != null) {
                _countDownTimer.cancel();
            }
            // Ticks once a second.
            _countDownTimer = new WatchCounter(_inactivityTimeout, 1 * 1000);
            Timber.d("setInactivityTimeout, counter instance" + _countDownTimer.toString());
            // A timer replaced mid-count starts again at the new full length, but only if the old
            // one was running and unlocked.
            if (_isCounterRunning && !_isAllreadyLocked) {
                _countDownTimer.start();
            }

            _isTimeoutInitialised = true;
        }
    }

    public int getInactivityTimeout() {
        // Converts back to whole minutes; returns 0 before any timeout has been set.
        return (int) (_inactivityTimeout / (60 * 1000));

    }

    /**
     * Read only by restart.
     */
    public void setAutoLockOnInactivity(boolean shouldAutoLockOnInactivity) {
        _shouldAutoLockOnInactivity = shouldAutoLockOnInactivity;

    }

    public boolean isTimerRunning() {

        return _isCounterRunning;
    }

}
