package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Starts the desktop with an IRIS menu and lets the VM's page slides and list filters finish. */
public final class NativeTestSupport {

    private static MainDesktop sDesktop;

    private NativeTestSupport() {
    }

    public static MainDesktop startDesktop(String iris) throws Exception {
        sDesktop = RuntimeVirtualMachineTest.startDesktop(iris);
        return sDesktop;
    }

    public static void finishDesktop() {
        RuntimeVirtualMachineTest.finishDesktop();
        sDesktop = null;
    }

    public static VirtualMachine vm() {
        return (VirtualMachine) VirtualMachine.getVMExecutionContext();
    }

    public static Activity desktop() {
        return sDesktop;
    }

    /** Runs a VM action as the current page would, then lets it settle. */
    public static void run(String action) {
        vm().executeAction(vm().getCurrentPage().getId(), action, null);
        settle();
    }

    /**
     * Robolectric draws no frames, so the VM's slide-in animation (whose end tells the page it is
     * loaded) is driven to its end here; list filters run on their own thread and publish on the
     * main looper.
     */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            finishSlides();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static void finishSlides() {
        if (sDesktop == null)
            return;
        ViewFlipper flipper = (ViewFlipper) sDesktop.findViewById(R.id.VMScreen);
        if (flipper == null)
            return;
        Animation animation = flipper.getInAnimation();
        if (animation != null && !animation.hasEnded()) {
            Transformation t = new Transformation();
            long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
            animation.getTransformation(now, t);
            animation.getTransformation(now + animation.getDuration() + animation.getStartOffset() + 1000, t);
            View current = flipper.getCurrentView();
            if (current != null)
                current.clearAnimation();
        }
    }
}
