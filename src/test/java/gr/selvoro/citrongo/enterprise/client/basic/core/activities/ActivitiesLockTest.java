/*
 * Tests the lock screen and the passphrase policy around it. setUp resets the static state a fresh
 * process would start with: the screen receiver, the screen flag, the inactivity guard, the VM,
 * the policy manager and both dialog flags; it also sets lock PIN 1357. Without this reset, state
 * from one test would carry into the next in the same JVM. Three lock triggers are covered: a
 * screen-off broadcast, the inactivity guard after the policy's idle minutes, and a return to the
 * desktop from another task. Unlocking is covered with the right PIN, with wrong PINs against the
 * retry, delay and wipe counts, and with a new passphrase checked against the policy.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ScreenReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.PassphrasePolicyData;

/**
 * The lock screen: shown when the app returns to its desktop with a PIN required, unlocked by the
 * right PIN, and wrong PINs counted against the server's policy (retries left, delay, wipe).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesLockTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh process: no screen receiver registered yet, screen on, guard neither set nor locked.
        GlobalApplicationMethods._screenReceiver = null;
        ScreenReceiver._screenIsOn = true;
        InactivityGuard.getInstance().restart();
        InactivityGuard.getInstance().terminate();
        // ... and no VM or policy manager left from an earlier test: the desktop builds the VM,
        // which builds the policy manager and listens to it.
        ((gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine)
                gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine.getVMExecutionContext()).shutdown(false);
        // Dropping the manager lets the desktop's new VM build and listen to a fresh one, not one
        // holding an earlier test's policy.
        SecurityPolicyManager.resetSecurityPolicyManager();
        GlobalApplicationContext.setChangePassphraseDialogIsVisible(false);
        GlobalApplicationContext.setUnlockApplicationDialogIsVisible(false);
        // "1357" is the PIN theRightPinUnlocks enters; the wrong-PIN test's entries all differ
        // from it.
        SessionData.getInstance().setLockPIN("1357");
    }

    private ActivityController<MainDesktop> startDesktop() throws Exception {
        return ActivitiesTestSupport.startDesktop();
    }

    @Test
    public void turningTheScreenOffWithAPinRequiredLocks() throws Exception {
        ActivityController<MainDesktop> desktop = startDesktop();
        // Required only once the desktop is running, so the lock seen below comes from the
        // screen-off broadcast.
        SessionData.getInstance().setPinRequiredForStartup(true);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast reaches the screen receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GlobalApplicationContext.isScreenIsLocked());
        assertEquals(UnlockApplicationActivity.class.getName(),
                shadowOf(desktop.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theInactivityGuardLocksAfterThePolicysIdleMinutes() throws Exception {
        ActivityController<MainDesktop> desktop = startDesktop();
        // No passphrase policy so far; then the server's policy asks for a passphrase and a lock
        // after two idle minutes.
        SecurityPolicyManager.getInstace().updateSecurityPolicy(true, "none-" + System.nanoTime(), false, 0,
                null, null, false, true);
        PassphrasePolicyData policy = new PassphrasePolicyData();
        policy.setPasscodeMinLength(4);
        // Two idle minutes are 120 seconds of main-looper time.
        policy.setPasscodeIdleMinutes(2);
        SecurityPolicyManager.getInstace().updateSecurityPolicy(true, "policy-" + System.nanoTime(), true, 0,
                policy, null, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The user sets the passphrase first; the countdown then runs.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChangePassphrase.class.getName(), asked.getComponent().getClassName());
        // The policy's passphrase request opens ChangePassphrase; "2468" has four digits and meets
        // the minimum length of 4.
        ChangePassphrase change = Robolectric.buildActivity(ChangePassphrase.class, asked).setup().get();
        ((EditText) change.findViewById(R.id.changepassphrase_txt_new_passphrase)).setText("2468");
        ((EditText) change.findViewById(R.id.changepassphrase_txt_new_passphrase_confirm)).setText("2468");
        change.findViewById(R.id.changepassphrase_ok).performClick();
        assertTrue(change.isFinishing());

        // 60 s is under the 120 s limit, so the app stays unlocked; a further 65 s brings the
        // total to 125 s, past the limit, and the guard locks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(GlobalApplicationContext.isScreenIsLocked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertTrue(GlobalApplicationContext.isScreenIsLocked());
        assertEquals(UnlockApplicationActivity.class.getName(),
                shadowOf(desktop.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returningToTheDesktopWithAPinRequiredShowsTheLockScreen() throws Exception {
        ActivityController<MainDesktop> desktop = startDesktop();
        SessionData.getInstance().setPinRequiredForStartup(true);

        // The user switches to another app ...
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow activity manager now reports another app's activity on top while the desktop
        // pauses and stops, and no lock follows yet.
        shadowOf(activityManager).setTasks(Collections.singletonList(task(new ComponentName("com.other.app", "com.other.app.Main"))));
        desktop.pause().stop();
        assertFalse(GlobalApplicationContext.isScreenIsLocked());

        // ... and comes back to the desktop.
        shadowOf(activityManager).setTasks(Collections.singletonList(
                task(new ComponentName(app.getPackageName(), app.getPackageName() + ".basic.ui.screens.MainDesktop"))));
        desktop.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GlobalApplicationContext.isScreenIsLocked());
        Intent started = shadowOf(desktop.get()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(UnlockApplicationActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Builds the task entry the shadow activity manager hands back, with the given activity on
     * top.
     */
    private static ActivityManager.RunningTaskInfo task(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        task.numRunning = 2;
        return task;
    }

    @Test
    public void theRightPinUnlocks() {
        // The lock flag is set directly; no desktop is started, and the unlock screen alone must
        // clear the flag.
        GlobalApplicationContext.setScreenIsLocked(true);
        UnlockApplicationActivity unlock = Robolectric.buildActivity(UnlockApplicationActivity.class).setup().get();

        enter(unlock, "1357");

        assertFalse(GlobalApplicationContext.isScreenIsLocked());
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void wrongPinsCountAgainstThePolicyThenWipe() {
        // Numbers only, at least 4 digits, wipe at the 3rd wrong entry, and a 5-second delay once
        // 2 wrong entries are reached.
        PassphrasePolicyData policy = new PassphrasePolicyData();
        policy.setPasscodeNumbersOnly(true);
        policy.setPasscodeMinLength(4);
        policy.setPasscodeWipeAttempts(3);
        policy.setPasscodeApplyDelayAfterIncorrectRetries(2);
        policy.setPasscodeDelayBetweenRetries(5);
        SecurityPolicyManager.getInstace().updateSecurityPolicy(true, "policy-" + System.nanoTime(), true, 0,
                policy, null, false, true);
        GlobalApplicationContext.setScreenIsLocked(true);
        UnlockApplicationActivity unlock = Robolectric.buildActivity(UnlockApplicationActivity.class).setup().get();
        EditText pin = unlock.findViewById(R.id.SimpleUnlockApplicationDialogPinEntryText);
        Button button = unlock.findViewById(R.id.SimpleUnlockApplicationDialogButtonUnlock);

        // First wrong entry: 3 − 1 = 2 retries left, so the message's %d reads 2 and entry stays
        // open.
        enter(unlock, "0000");
        assertEquals(unlock.getString(R.string.UNLOCK_WRONG_PASSCODE_RETRIES_LEFT).replace("%d", "2"), String.valueOf(pin.getError()));
        assertTrue(pin.isEnabled());

        enter(unlock, "1111");
        assertEquals(unlock.getString(R.string.UNLOCK_WRONG_PASSCODE_ONLY_ONE_RETRY_LEFT), String.valueOf(pin.getError()));
        // Second wrong entry: the policy's delay keeps the entry closed for five seconds.
        assertFalse(pin.isEnabled());
        assertFalse(button.isClickable());
        // Six seconds passes the 5-second delay, and entry opens again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(pin.isEnabled());

        // "2222" is the third wrong entry, which equals the wipe count of 3.
        enter(unlock, "2222");
        // Third wrong entry reaches the wipe count: the lock screen closes while the data is wiped.
        assertTrue(unlock.isFinishing());
        // The lock flag stays set, since no right PIN was entered.
        assertTrue(GlobalApplicationContext.isScreenIsLocked());
    }

    @Test
    public void aNewPassphraseThatFollowsThePolicyBecomesTheLockPin() {
        PassphrasePolicyData policy = new PassphrasePolicyData();
        policy.setPasscodeNumbersOnly(true);
        policy.setPasscodeMinLength(4);
        SecurityPolicyManager.getInstace().updateSecurityPolicy(true, "policy-" + System.nanoTime(), true, 0,
                policy, null, false, true);
        // With the PIN cleared, any stored value after the first try would show that a refused
        // passphrase got through.
        SessionData.getInstance().setLockPIN("");
        ActivityController<ChangePassphrase> controller = Robolectric.buildActivity(ChangePassphrase.class,
                new Intent(app, ChangePassphrase.class).putExtra("allowcancel", true)).setup();
        ChangePassphrase change = controller.get();
        EditText newPin = change.findViewById(R.id.changepassphrase_txt_new_passphrase);
        EditText confirm = change.findViewById(R.id.changepassphrase_txt_new_passphrase_confirm);

        // "24" has two digits, under the policy's minimum of 4.
        newPin.setText("24");
        confirm.setText("24");
        change.findViewById(R.id.changepassphrase_ok).performClick();
        // Too short for the policy: refused, nothing stored.
        assertNotNull(newPin.getError());
        assertEquals("", SessionData.getInstance().getLockPIN());

        newPin.setText("2468");
        confirm.setText("2468");
        change.findViewById(R.id.changepassphrase_ok).performClick();
        // An accepted passphrase becomes the lock PIN and also turns on the PIN at startup.
        assertEquals("2468", SessionData.getInstance().getLockPIN());
        assertTrue(SessionData.getInstance().getPinRequiredForStartup());
        assertTrue(change.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    /**
     * Types the text, taps Unlock and idles the main looper so work the tap posted has run before
     * the caller asserts.
     */
    private static void enter(UnlockApplicationActivity unlock, String text) {
        ((EditText) unlock.findViewById(R.id.SimpleUnlockApplicationDialogPinEntryText)).setText(text);
        unlock.findViewById(R.id.SimpleUnlockApplicationDialogButtonUnlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
