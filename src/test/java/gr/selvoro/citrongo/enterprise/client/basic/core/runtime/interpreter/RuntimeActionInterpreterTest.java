/*
 * Tests the action strings pages run and the condition parser. Action tests start the desktop,
 * open the Orders page, pass a string through the page's resolveAction and the VM, and read the
 * latest alert text as the result; tearDown ends the desktop after each. Condition tests call
 * ExpressionEvaluator.parse directly with a map from ${name} keys to values and need no desktop.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Action strings of the pages (cgo:, glb:), compiled by ActionInterpreter and dispatched by the
 * VM, and the conditions they evaluate.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeActionInterpreterTest {

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
    }

    private static VirtualMachine ordersPage() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        VirtualMachine vm = (VirtualMachine) VirtualMachine.getVMExecutionContext();
        vm.executeAction("Menu_1_", "cgo:openPage(Orders_1_)", null);
        ShadowLooper.idleMainLooper();
        return vm;
    }

    /** As a page command runs: compiled against the page's variables, then executed by the VM. */
    private static String run(VirtualMachine vm, String action) {
        // resolveAction compiles against the current page, so a page must be open; the looper is
        // idled so the alert has been shown before its text is read.
        vm.executeAction(vm.getCurrentPage().resolveAction(action));
        ShadowLooper.idleMainLooper();
        return RuntimeVirtualMachineTest.latestAlertMessage();
    }

    @Test
    public void aNestedGlbCallFeedsACgoCall() throws Exception {
        VirtualMachine vm = ordersPage();
        // the IRIS version that the parser stored
        assertEquals("1", run(vm, "cgo:alert(glb:getApplicationInfo(2))"));
    }

    @Test
    public void aHandlerRunAgainReadsItsNestedValuesAgain() throws Exception {
        VirtualMachine vm = ordersPage();
        // Compiled once and run twice, with the stored irisversion changed to 2 in between; the
        // second alert must show 2, so nested calls are evaluated on each run rather than when
        // compiled.
        CompiledAction handler = vm.getCurrentPage().resolveAction("cgo:alert(cgo:trimWhiteSpaces(glb:getApplicationInfo(2)))");
        vm.executeAction(handler);
        ShadowLooper.idleMainLooper();
        assertEquals("1", RuntimeVirtualMachineTest.latestAlertMessage());

        DataToolProvider.getSharedPreferences(vm.getContext(), "AppData", Context.MODE_PRIVATE).edit().putString("irisversion", "2").commit();
        vm.executeAction(handler);
        ShadowLooper.idleMainLooper();
        assertEquals("2", RuntimeVirtualMachineTest.latestAlertMessage());
    }

    @Test
    public void aChainSeesTheVariableItsFirstActionSet() throws Exception {
        VirtualMachine vm = ordersPage();
        // The alert sees ${status} set by the first action of the same chain, so actions run in
        // order and read variables when each one runs.
        assertEquals("open", run(vm, "cgo:setPageVar(${status},'open');cgo:alert(${status})"));
    }

    @Test
    public void textFunctionsRunInsideActions() throws Exception {
        VirtualMachine vm = ordersPage();
        // Leading and trailing spaces are removed and the inner run of spaces becomes one: '  a
        // b  ' gives "a b".
        assertEquals("a b", run(vm, "cgo:alert(cgo:trimWhiteSpaces('  a    b  '))"));
    }

    @Test
    public void aSecureLinkBeforeAPlainLinkKeepsItsValue() throws Exception {
        VirtualMachine vm = ordersPage();
        // The alert must show the https text unchanged even though a later action in the chain
        // holds an http text.
        assertEquals("https://a.example/s", run(vm, "cgo:alert(https://a.example/s);"
                + "cgo:trimWhiteSpaces(http://b.example/p)"));
    }

    @Test
    public void anUnknownFunctionIsReportedAndStopsNothingElse() throws Exception {
        VirtualMachine vm = ordersPage();
        String message = run(vm, "cgo:noSuchFunction(1)");
        // The message need only be non-empty and differ from the argument 1; the current page
        // staying Orders_1_ shows the failure does not navigate away.
        assertTrue(message, message != null && message.length() > 0 && !"1".equals(message));
        assertEquals("Orders_1_", vm.getCurrentPage().getId());
    }

    @Test
    public void conditionOperatorsFollowTheirPrecedence() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("${count}", "7");
        // && binds tighter than ||: true || (false && false) is true, while (true || false) &&
        // false is false.
        assertTrue(new ExpressionEvaluator().parse("if 3 < 4 || 1 == 2 && 4 < 3", values));
        assertFalse(new ExpressionEvaluator().parse("if (3 < 4 || 1 == 2) && 4 < 3", values));
        assertTrue(new ExpressionEvaluator().parse("if ${count} > 5", values));
        assertFalse(new ExpressionEvaluator().parse("if ${count} >= 10", values));
        // An else if prefix is accepted like if: with count 7, 7 != 8 is true and 7 == 8 is false.
        assertTrue(new ExpressionEvaluator().parse("else if ${count} != 8", values));
        assertFalse(new ExpressionEvaluator().parse("ELSE IF ${count} == 8", values));
        assertTrue(new ExpressionEvaluator().parse("if !(1 > 2)", values));
    }

    @Test
    public void textThatStartsWithANumberComparesAsText() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("${due}", "2024-01-05");
        // Dates starting with digits compare as text: "2024-01-05" differs from "2024-02-01" and
        // sorts before it, because at the sixth character 0 comes before 2 and 1 before 2.
        assertFalse(new ExpressionEvaluator().parse("if ${due} == 2024-02-01", values));
        assertTrue(new ExpressionEvaluator().parse("if ${due} < 2024-02-01", values));
        Locale deviceLocale = Locale.getDefault();
        // Under a German default locale, where the decimal mark is a comma, 1.5 must still read as
        // one and a half; the finally block restores the locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(new ExpressionEvaluator().parse("if 1.5 < 2", values));
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void malformedConditionsAreFalse() {
        HashMap<String, String> values = new HashMap<String, String>();
        // Unbalanced parentheses on either side, a missing if prefix, and a bare if all give
        // false.
        assertFalse(new ExpressionEvaluator().parse("if (1 < 2", values));
        assertFalse(new ExpressionEvaluator().parse("if 1 < 2)", values));
        assertFalse(new ExpressionEvaluator().parse("1 < 2", values));
        assertFalse(new ExpressionEvaluator().parse("if", values));
    }
}
