/*
 * Checks how SecurityPolicyManager applies a PIN policy delivered in a parsed web-service reply.
 * setUp prepares a device, parses the IRIS and builds its databases, and shows MainDesktop. It
 * then resets the manager before parsing the reply, so each test starts with a fresh policy and no
 * wrong-PIN count left over. The tests use the passphrase policy for the content rules. They use
 * the input-events and responses objects for the wrong-PIN count, the delay and the wipe callback.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityRelatedInputEvents;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.PassphrasePolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors.GenericDataProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

/**
 * The server's PIN policy as a web-service reply hands it over: the rules a new PIN must meet, and
 * the wipe after the allowed number of wrong PINs.
 */
@RunWith(RobolectricTestRunner.class)
public class InfraSecurityPolicyTest {

    /**
     * The %s is filled with a per-run value in setUp. The assertions expect the following from
     * these counts. A five-character PIN fails. A PIN needs at least two digits, a special
     * character and an uppercase letter, and no run of three equal letters. The delay starts after
     * the second wrong PIN, the third brings the wipe, and the wipe message is the text given
     * here.
     */
    private static final String POLICY_REPLY = "{\"root\":{\"hdrs\":{\"plcs\":{\"hv\":\"%s\",\"uPC\":true,"
            + "\"PinP\":{\"mLen\":6,\"nOnly\":false,\"mSC\":1,\"mNC\":2,\"mUC\":1,\"mRC\":2,\"mCC\":3,"
            + "\"lAA\":-1,\"lMsg\":\"\",\"wAA\":3,\"wMsg\":\"Too many wrong PINs\",\"idle\":5,\"eAD\":30,"
            + "\"cPD\":5,\"iDays\":-1,\"dlA\":2,\"dlT\":30}}},\"data\":\"\"}}";

    private ActivityController<MainDesktop> desktop;

    @Before
    public void setUp() throws Exception {
        RuntimeVirtualMachineTest.setUpDevice();
        // as Startup does: the IRIS, then the VM's private databases
        new IrisParser(GlobalApplicationContext.getGlobalApplicationContext()).parse(RuntimeVirtualMachineTest.IRIS);
        new IrisParser(GlobalApplicationContext.getGlobalApplicationContext()).createCustomDataBases();
        // Cleans up a VirtualMachine only when one exists from earlier. A failure to clean up is
        // swallowed, so setUp still goes on to build the desktop.
        if (VirtualMachine.hasInstance()) {
            try {
                ((VirtualMachine) VirtualMachine.getVMExecutionContext()).cleanUpIfPossible();
            } catch (RuntimeException e) {
                // never attached to a screen
            }
        }
        desktop = Robolectric.buildActivity(MainDesktop.class).setup().visible();
        // Lets the desktop's posted work run before the policy is reset and parsed, so that work
        // cannot act on the new policy.
        ShadowLooper.idleMainLooper();
        // Reset before parsing, so a count or policy from an earlier test in the same JVM does not
        // carry over.
        SecurityPolicyManager.resetSecurityPolicyManager();
        // System.nanoTime gives each run a different hv value, so no two runs parse the same reply
        // text.
        GenericDataProcessor.parseWebServiceResponse(String.format(POLICY_REPLY, "policy-" + System.nanoTime()));
    }

    @After
    public void tearDown() {
        // Null if setUp failed before the activity was built.
        if (desktop != null) {
            desktop.get().finish();
            desktop.pause();
        }
    }

    @Test
    public void aNewPinMustMeetEveryCountOfThePolicy() {
        PassphrasePolicy policy = SecurityPolicyManager.getInstace().getPassphrasePolicy();
        assertTrue(policy.isPassphraseRequired());
        // Each failing PIN breaks exactly one rule named in its message, so a rule that is not
        // enforced shows up as a single failed assert.
        assertFalse("too short", policy.passphraseCompliesWithPolicy("Ab1!2"));
        assertFalse("one digit", policy.passphraseCompliesWithPolicy("Abc!de1"));
        assertFalse("no special", policy.passphraseCompliesWithPolicy("Abcde12"));
        assertFalse("no uppercase", policy.passphraseCompliesWithPolicy("abc!d12"));
        assertFalse("three alike in a row", policy.passphraseCompliesWithPolicy("Aaaa!12"));
        // Seven characters: four letters (one of them uppercase), one special character and two
        // digits, with no letter repeated in a row.
        assertTrue(policy.passphraseCompliesWithPolicy("Ab!c1d2"));
    }

    @Test
    public void wrongPinsBringTheDelayThenTheWipe() throws Exception {
        // The latch lets the test wait up to 60 seconds for the wipe callback, which may come
        // after wrongPassphraseEntered returns. The AtomicReference carries the message out of the
        // listener.
        final CountDownLatch wiped = new CountDownLatch(1);
        final AtomicReference<String> message = new AtomicReference<String>();
        SecurityPolicyManager.getInstace().registerApplicationPolicyListener(new SecurityPolicyManager.ApplicationSecurityPolicyEventListener() {
            public void onApplicationInactivityLockEnabled(int minutes) { }
            public void onApplicationInactivityLockDisabled() { }
            public boolean onApplicationShouldWipeData(String msg) {
                message.set(msg);
                wiped.countDown();
                return true;
            }
            public void onApplicationGPSenabled() { }
            public void onApplicationGPSdisabled() { }
        });
        SecurityRelatedInputEvents input = SecurityPolicyManager.getInstace().getSecurityRelatedEventsInputMethod();

        // First wrong PIN: NoAction and no delay. Second: NoAction, but the delay is now due.
        // Third: WillWipeData.
        assertEquals(SecurityRelatedInputEvents.WrongPassphaseAction.NoAction, input.wrongPassphraseEntered());
        assertFalse(SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().shouldApplyDelayBeforeNextPassphraseEntry());
        assertEquals(SecurityRelatedInputEvents.WrongPassphaseAction.NoAction, input.wrongPassphraseEntered());
        assertTrue(SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().shouldApplyDelayBeforeNextPassphraseEntry());
        assertEquals(SecurityRelatedInputEvents.WrongPassphaseAction.WillWipeData, input.wrongPassphraseEntered());

        // The wipe callback must arrive and carry the message from the policy reply.
        assertTrue(wiped.await(60, TimeUnit.SECONDS));
        assertEquals("Too many wrong PINs", message.get());
    }

    @Test
    public void aCorrectPinStartsTheCountAgain() {
        SecurityRelatedInputEvents input = SecurityPolicyManager.getInstace().getSecurityRelatedEventsInputMethod();
        input.wrongPassphraseEntered();
        input.wrongPassphraseEntered();
        // A correct PIN after two wrong ones resets the count. The delay is off, and the next
        // wrong PIN is treated as the first. Without the reset it would be the third, and the
        // result would be WillWipeData.
        input.correctPassphraseEntered();
        assertFalse(SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().shouldApplyDelayBeforeNextPassphraseEntry());
        assertEquals(SecurityRelatedInputEvents.WrongPassphaseAction.NoAction, input.wrongPassphraseEntered());
    }
}
