/*
 * An abstract Android activity that hosts a rendering view, OpenGL-backed or software, inside a
 * FrameLayout subclass and forwards platform input to the TGVApp singleton. Hardware keys go
 * through command and special-key tables to integer codes. Touches are kept in ten fixed slots so
 * the app gets up events on cancel and pause. Soft-keyboard text comes through a
 * BaseInputConnection subclass. onCreate picks the display after a one-time, process-wide EGL
 * probe and registers network and storage-card receivers and a zoom listener; doCleanUp undoes
 * these on finish or destroy.
 */
package com.valrofen.tgv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.valrofen.tgv.lib.TGVCommand;
import com.valrofen.tgv.lib.TGVCore;
import com.valrofen.tgv.lib.TGVDisplay;
import com.valrofen.tgv.lib.TGVDisplayInterface;
import com.valrofen.tgv.lib.TGVDisplayListener;
import com.valrofen.tgv.lib.TGVFileSys;
import com.valrofen.tgv.lib.TGVGlDisplay;
import com.valrofen.tgv.lib.TGVGlRenderer;
import com.valrofen.tgv.lib.TGVKey;
import com.valrofen.tgv.lib.TGVLog;
import com.valrofen.tgv.lib.TGVNetwork;
import com.valrofen.tgv.lib.TGVPointer;
import com.valrofen.tgv.lib.TGVSystem;
import com.valrofen.tgv.lib.TGVTcp;
import com.valrofen.tgv.lib.TGVVideo;
import com.valrofen.tgv.lib.app.TGVApp;
import com.valrofen.tgv.lib.control.TGVControl;
import com.valrofen.tgv.lib.control.TGVControlAdapter;
import com.valrofen.tgv.lib.control.TGVControlListener;
import com.valrofen.tgv.lib.control.TGVControlZoomEvent;
import com.valrofen.tgv.lib.locale.TGVLocale;
import com.valrofen.tgv.lib.locale.TGVLocaleLocales;

import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * Subclasses choose one of the two constructors and may override keyCodeIsRelevantToOurInterests,
 * getInputFlag, isAcceptableGpu and onPreContentViewSetup to adjust key filtering, keyboard
 * display, GPU acceptance and window setup before the content view is attached.
 */
public abstract class TGVBase extends Activity implements View.OnTouchListener,
        TGVDisplayListener, DRMChecker.DRMCallback {

    /** tag name for logging */
    private static final String debugTag = "VALROFEN";
    /** used to decide if to prefer software to opengl */
    private static GpuCapability gpuCapable = GpuCapability.UNDETECTED;
    /**
     * One-shot flag for getClipboardText: the constructors and onResume set it, and the first read
     * after that clears it, so clipboard text is handed out at most once per resume.
     */
    public boolean getNewClipboardText = true;
    public String lastUniqueClipboardText = null;
    /**
     * Starting value only; the zoom listener installed in onCreate overwrites it with the integer
     * part of each zoom event's level.
     */
    protected int zoomLevel = 0x10000;
    /**
     * Created in the constructor, with or without a library path, before any Context is available,
     * and never reassigned.
     */
    protected final TGVCore tgvCore;
    protected TGVControl tgvControl;
    protected TGVVideo tgvVideo;
    /**
     * Set in onCreate to either the OpenGL display or the software display; onGlobalLayout reports
     * the visible area to it and notifyDialogVisible forwards to it.
     */
    protected TGVDisplayInterface tgvDisplay;
    /** Touch screen reflector */
    private TouchScreenReflector tsReflector;
    /** KeyEvent reflector */
    private KeyEventReflector keyEventReflector;
    protected TGVApp tgvApp;
    private DRMChecker drmChecker;
    private TGVFileSys tgvFileSys;
    private TGVNetwork tgvNetwork;
    /**
     * Registered in onCreate and unregistered then set to null in doCleanUp, so a second cleanup
     * pass does not unregister it again.
     */
    private CardStateBroadcastReceiver cardStateReceiver;
    /**
     * minZoom and maxZoom are written only by the zoom listener and start at zero until the first
     * zoom event.
     */
    private int minZoom;
    private int maxZoom;
    /**
     * Kept so doCleanUp can remove exactly the listener instance that onCreate added to
     * tgvControl.
     */
    private TGVControlListener tgvControlListener;

    /**
     * One touch slot. An id of INVALID_TOUCH_ID marks the slot free; lastX and lastY hold the
     * latest position so a synthetic release on cancel or pause can be sent where the finger last
     * was.
     */
    private class TGVTouchPoint {
        private static final int INVALID_TOUCH_ID = -1;
        public int id = INVALID_TOUCH_ID;
        public int lastX = 0;
        public int lastY = 0;
    }

    /**
     * Fixed table of MAX_TOUCHES slots, filled with fresh slot objects by both constructors, so
     * entries are non-null by the time any event arrives.
     */
    private TGVTouchPoint[] touchPoints;
    private static final int MAX_TOUCHES = 10;
    /**
     * Root content view created in onCreate; addView and removeView dereference it, so calling
     * them before onCreate throws a NullPointerException.
     */
    protected ViewWithBIC viewGroup;

    public final void addView(View v) {
        viewGroup.addView(v);
    }

    public final void removeView(View v) {
        viewGroup.removeView(v);
    }

    /**
     * The no-title request goes through requestWindowFeature, which the platform only accepts
     * before content is set, so pass true only before setContentView, for example from
     * onPreContentViewSetup; the fullscreen flag itself uses a mask so other window flags are
     * untouched.
     */
    public void setFullscreen(boolean requestNoTitle) {
        if (requestNoTitle)
            setNoTitle();

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setNoTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * request application to enter or leave full-screen mode
     * 
     * @param isFullscreen
     *            true to put application in full-screen mode
     */
    public void setFullScreen2(boolean isFullscreen) {
        // Unlike setFullscreen, this only toggles the window flag, so it can be called at any time
        // after the window exists.
        if (isFullscreen)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * set clipboard text
     * 
     * @param text
     *            text to set into clipboard
     */
    @SuppressWarnings("deprecation")
    public void setClipboardText(String text) {
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(text);
    }

    /**
     * Get clipboard text.
     * 
     * @return clipboard text or null on error
     */
    @SuppressWarnings("deprecation")
    public String getClipboardText() {
        // Once the flag is cleared every later call returns null until onResume sets it again; the
        // flag is cleared before reading, so even a null result uses up the one read.
        if (!getNewClipboardText)
            return null;
        else {
            String result = null;
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            getNewClipboardText = false;

            // A null clipboard service, null text or zero-length text all give null, so callers
            // never see an empty string from here.
            if ((clip != null) && (clip.getText() != null)
                    && (clip.getText().toString().length() > 0))
                result = clip.getText().toString();
            return result;
        }
    }

    /**
     * launch third-party application to handle URL
     * 
     * @param type
     *            'action' parameter of startActivity call i.e.
     *            Intent.ACTION_VIEW
     * @param url
     *            URL to be handled by platform
     */
    public void startActivityWithIntent(String type, String url) {
        // The action string and parsed URI go straight into an implicit intent; startActivity
        // throws ActivityNotFoundException when no installed app handles the pair.
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(type, uri);
        startActivity(intent);
    }

    /**
     * non-platform-specific tests for key. Derived classes can override this if
     * some of the keys are somehow irrelevant or conflict with platform
     * specific code
     * 
     * @param anyKey
     *            key value to test
     * @return true if tested key is appropriate to the application
     */
    protected boolean keyCodeIsRelevantToOurInterests(int anyKey) {
        // The volume keys are mapped by translateSpecialKey to the two zoom codes; rejecting them
        // here makes onKeyDown and onKeyUp return false, so the framework's default handling for
        // those keys runs instead of a key press reaching tgvApp.
        if (anyKey == TGVKey.DED_ZOOM_IN.getValue())
            return false;
        if (anyKey == TGVKey.DED_ZOOM_OUT.getValue())
            return false;
        return true;
    }

    /**
     * intercept key press
     */
    @Override
    public boolean onKeyDown(final int keyCode, final android.view.KeyEvent event) {
        // Starts as handled and is switched to false only when the computed code is filtered out,
        // which lets the framework process keys the app does not take.
        boolean eventWasHandled = true;
        int key = event.getUnicodeChar();
        // The Ctrl state is read before trackCtrlKey updates it, so when reflection is unavailable
        // the Ctrl key's own down event does not yet count as Ctrl held.
        boolean ctrlKeyPressed = keyEventReflector.isCtrlPressed(event);
        boolean shiftKeyPressed = event.isShiftPressed();

        keyEventReflector.trackCtrlKey(keyCode, true);
        // Picks the code in order: Ctrl held gives a command; otherwise a key with no Unicode
        // value and Shift gives a shift command; otherwise a key with no Unicode value gives a
        // special key; else the Unicode char stays. For example Ctrl+C gives COPY, Shift+DPAD_LEFT
        // gives SelectionCharBack, DPAD_UP gives UP, and 'a' stays 97.
        if (ctrlKeyPressed)
            key = translateCommand(keyCode, ctrlKeyPressed, shiftKeyPressed)
                    .getValue();
        else if ((key == 0) && (shiftKeyPressed || ctrlKeyPressed))
            key = translateCommand(keyCode, false, shiftKeyPressed).getValue();
        else if (key == 0)
            key = translateSpecialKey(keyCode).getValue();

        // Only printable codes from 0x20 up, newline 0x0a and backspace 0x08 are forwarded, and
        // only if the relevance test passes; any other value leaves the event to the framework.
        if (((key >= 0x20) || (key == 0x0a) || (key == 0x08))
                && keyCodeIsRelevantToOurInterests(key)) {
             // The second argument to keyPress is passed as zero for every hardware key.
             tgvApp.keyPress(key, 0x00000000);
        } else
            eventWasHandled = false;
        return eventWasHandled;
    }

    /**
     * intercept key release
     */
    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // Mirrors onKeyDown with the same translation and filter, but starts as unhandled and
        // sends keyRelease, so a key is released under the same code it was pressed with when
        // modifiers have not changed in between.
        boolean eventWasHandled = false;
        int key = event.getUnicodeChar();
        boolean ctrlKeyPressed = keyEventReflector.isCtrlPressed(event);
        boolean shiftKeyPressed = event.isShiftPressed();

        // Tracking the release after reading the state means the Ctrl key's own up event still
        // sees Ctrl as held in the fallback mode.
        keyEventReflector.trackCtrlKey(keyCode, false);
        if (ctrlKeyPressed)
            key = translateCommand(keyCode, ctrlKeyPressed, shiftKeyPressed)
                    .getValue();
        else if ((key == 0) && (shiftKeyPressed || ctrlKeyPressed))
            key = translateCommand(keyCode, false, shiftKeyPressed).getValue();
        else if (key == 0)
            key = translateSpecialKey(keyCode).getValue();

        if (((key >= 0x20) || (key == 0x0a) || (key == 0x08))
                && keyCodeIsRelevantToOurInterests(key)) {
            eventWasHandled = true;
            tgvApp.keyRelease(key);
        }

        return eventWasHandled;
    }

    /**
     * intercept touchscreen events
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Falls back to one pointer when MotionEvent.getPointerCount cannot be found by reflection
        // or fails.
        int pcount = tsReflector.getPointerCount(event);
        boolean touchWithinWindow = true;
        int buttonIndex = 0;
        long eventTime = event.getEventTime();
        int x;
        int y;
        int id;
        int i;

        // The masked action and the pointer index come from the same packed action value; for
        // example an action of 0x0105 gives action 5, the pointer-down value, and index 1 from the
        // bits above the low byte.
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        buttonIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        // Platform pointer ids are offset by the TOUCHBASE value so touch ids live in the TGV
        // pointer id range; pointer 0 becomes TOUCHBASE itself.
        id = tsReflector.getPointerId(event, buttonIndex)
                + TGVPointer.TOUCHBASE.getValue();

        // Only the width and height of the visible frame are used, as bounds for the view-relative
        // event coordinates.
        Rect visibleWorkspace = new Rect();
        viewGroup.getWindowVisibleDisplayFrame(visibleWorkspace);

        // With several pointers the coordinates come from the pointer that changed; with one
        // pointer the primary coordinates are used directly.
        if (pcount > 1) {
            x = tsReflector.getX(event, buttonIndex);
            y = tsReflector.getY(event, buttonIndex);
        } else {
            x = (int) event.getX();
            y = (int) event.getY();
        }

        // Releases and cancels are clamped into range so the app always gets its matching up
        // event; with a 480-wide frame, x of -5 becomes 0 and x of 500 becomes 479.
        if ((action == MotionEvent.ACTION_UP)
                || (action == TouchScreenReflector.ACTION_POINTER_UP)
                || (action == MotionEvent.ACTION_CANCEL)) {
            // clamp at end of window range so out of range
            // releases will insure an up event within range
            if (x < 0)
                x = 0;
            if (y < 0)
                y = 0;
            if (x >= visibleWorkspace.width())
                x = visibleWorkspace.width() - 1;
            if (y >= visibleWorkspace.height())
                y = visibleWorkspace.height() - 1;
        } else if ((x < 0) || (y < 0)
                || (x >= visibleWorkspace.width())
                || (y >= visibleWorkspace.height())) {
            // Downs and moves outside the frame are dropped entirely, no slot or app call, though
            // the event is still consumed.
            touchWithinWindow = false;
        }

        if (touchWithinWindow) {
            switch (action) {
            // Cancel frees every taken slot, sending an up at each touch's last position.
            case MotionEvent.ACTION_CANCEL: {
                // The coordinates computed for the cancel event itself are not used; each occupied
                // slot is released at its stored last position.
                for (i = 0; i < MAX_TOUCHES; i++) {
                    if (touchPoints[i].id != TGVTouchPoint.INVALID_TOUCH_ID) {
                        tgvApp.pointerUp(touchPoints[i].id, eventTime,
                                touchPoints[i].lastX, touchPoints[i].lastY);
                        touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
                    }
                }
                break;
            }
            case TouchScreenReflector.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                int idx;

                // Takes the first free slot; when all ten are occupied idx ends at MAX_TOUCHES and
                // no down is sent, so an eleventh finger is ignored on the way down.
                for (idx = 0; idx < MAX_TOUCHES; idx++) {
                    if (touchPoints[idx].id == TGVTouchPoint.INVALID_TOUCH_ID) {
                        touchPoints[idx].id = id;
                        touchPoints[idx].lastX = x;
                        touchPoints[idx].lastY = y;
                        break;
                    }
                }

                if (idx != MAX_TOUCHES)
                    tgvApp.pointerDown(id, eventTime, x, y);
                break;
            }
            case TouchScreenReflector.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                // The slot with the matching id is freed if there is one, but pointerUp below is
                // sent whether or not a slot matched, including for a finger that never got a
                // slot.
                for (i = 0; i < MAX_TOUCHES; i++) {
                    if (touchPoints[i].id == id) {
                        touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
                        break;
                    }
                }

                tgvApp.pointerUp(id, eventTime, x, y);

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // With a single pointer the one matching slot's position is updated and one move
                // is sent; a move for an untracked id is still forwarded.
                if (pcount == 1) {
                    for (i = 0; i < MAX_TOUCHES; i++) {
                        if (touchPoints[i].id == id) {
                            touchPoints[i].lastX = x;
                            touchPoints[i].lastY = y;
                            break;
                        }
                    }

                    tgvApp.pointerMove(id, eventTime, x, y);
                } else {
                    // With several pointers every pointer in the event gets its own move, and id,
                    // x and y are reassigned per index, so their earlier values are not used after
                    // this loop.
                    for (int smIndex = 0; smIndex < pcount; smIndex++) {
                        id = tsReflector.getPointerId(event, smIndex)
                                + TGVPointer.TOUCHBASE.getValue();
                        x = tsReflector.getX(event, smIndex);
                        y = tsReflector.getY(event, smIndex);

                        for (i = 0; i < MAX_TOUCHES; i++) {
                            if (touchPoints[i].id == id) {
                                touchPoints[i].lastX = x;
                                touchPoints[i].lastY = y;
                                break;
                            }
                        }

                        tgvApp.pointerMove(id, eventTime, x, y);
                    }
                }
                break;
            } // case
            }// switch
        }

        // Returns true for every event so this listener consumes the whole gesture and keeps
        // receiving its later events.
        return true;
    }

    /**
     * Called both from onPause when finishing and from onDestroy, so each resource is released and
     * nulled once, making the second pass skip it; the control listener removal runs on every
     * call.
     */
    private void doCleanUp() {
        if (drmChecker != null) {
            drmChecker.cleanUp();
            drmChecker = null;
        }

        if (cardStateReceiver != null) {
            // Nulling the receiver after unregistering keeps the second cleanup pass from calling
            // unregisterReceiver again, which the platform rejects for a receiver it no longer
            // holds.
            cardStateReceiver.unregister();
            cardStateReceiver = null;
        }
        if (tgvNetwork != null) {
            tgvNetwork.unregisterNetworkStateBroadcastReceiver();
            tgvNetwork = null;

        }
        // tgvControl is assigned in onCreate, so cleanup assumes onCreate completed.
        tgvControl.removeControlListener(tgvControlListener);
    }

    @Override
    public void onResume() {
        TGVLog.d(debugTag, "onResume");
        super.onResume();
        // Allows one fresh clipboard read per resume.
        getNewClipboardText = true;

        // The app is activated before it is told it is exposed; onPause runs the reverse pair,
        // hidden then deactivate.
        tgvApp.activate();
        tgvApp.exposed();
    }

    @Override
    public void onPause() {
        TGVLog.d(debugTag, "onPause:" + isFinishing());
        // A finishing activity goes straight to cleanup; otherwise held touches are released and
        // the app is hidden and deactivated, ready for the next onResume.
        if (isFinishing())
            doCleanUp();
        else {

            // clear pressed buttons in the event not all of them were released
            for (int idx = 0; idx < MAX_TOUCHES; idx++) {
                // Sends a synthetic release for every occupied slot at its last position so the
                // app does not keep pointers pressed across the pause, then frees the slot.
                if (touchPoints[idx].id != TGVTouchPoint.INVALID_TOUCH_ID) {
                    tgvApp.pointerUp(touchPoints[idx].id,
                            System.currentTimeMillis(), touchPoints[idx].lastX,
                            touchPoints[idx].lastY);
                    touchPoints[idx].id = TGVTouchPoint.INVALID_TOUCH_ID;
                }
            }

            tgvApp.hidden();
            tgvApp.deactivate();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        TGVLog.d(debugTag, "onStop:" + isFinishing());
        super.onStop();
    }

    /**
     * how much heap can we use?
     * 
     * @param minHeapSize
     *            default to suggest to tgvApp, in 1024-byte units
     * 
     * @return heap size in 1024-byte units
     */
    @SuppressWarnings("static-access")
    public int getMaxHeap(int minHeapSize) {
        // The result is never below minHeapSize: it starts there and only grows when the estimate
        // is larger; when the service is unavailable the minimum comes back unchanged.
        int heapSize = minHeapSize;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        long maxHeapSize;

        if (activityManager == null)
            TGVLog.d(debugTag,
                    "Error: getMaxHeap could not obtain ACTIVITY_SERVICE");
        else {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

            if (memoryInfo == null)
                TGVLog.d(debugTag,
                        "Error: getMaxHeap could not instantiate MemoryInfo");
            else {
                activityManager.getMemoryInfo(memoryInfo);
                // Memory above the low-memory threshold counts as usable; when availMem is below
                // the threshold the difference is negative and the minimum wins.
                maxHeapSize = memoryInfo.availMem - memoryInfo.threshold;
                // Three quarters of the usable bytes converted to 1024-byte units, multiplying
                // before dividing to keep precision in a long. Example: availMem 209715200 and
                // threshold 67108864 leave 142606336; times 3 is 427819008; divided by 4096 gives
                // 104448.
                maxHeapSize = (maxHeapSize * 3) / (4 * 1024);

                // With minHeapSize 65536 and the example estimate of 104448, the larger estimate
                // is returned.
                if (minHeapSize < maxHeapSize)
                    heapSize = (int) maxHeapSize;

                TGVLog.d(debugTag, "Maximum Heap Size: " + heapSize + " KB");
            }
        }

        return heapSize;
    }

    /**
     * get flag for input method used to display keyboard. Should return either
     * {@link android.view.inputmethod.InputMethodManager#SHOW_FORCED
     * InputMethodManager} .SHOW_FORCED or
     * {@link android.view.inputmethod.InputMethodManager#SHOW_IMPLICIT
     * InputMethodManager}.SHOW_IMPLICIT
     * 
     * Derived classes may override this to change keyboard display behavior.
     * 
     * @return flag for {@code InputMethodManager} to control behavior of
     *         keyboard visibility.
     */
    public int getInputFlag() {
        // Read by showSoftKeyboard each time it shows the input method.
        return InputMethodManager.SHOW_FORCED;
    }

    /**
     * set locale based on data from Android platform services
     */
    public void setLocale() {
        // ---- Set Locale ----
        TGVLocale tgvLocale = TGVLocale.getInstance();
        // The process default locale is read once per call; its toString form, such as fr_CA or
        // en, drives the string comparisons below.
        Locale thisLocale = Locale.getDefault();
        TGVLog.d(debugTag, "setLocale():" + thisLocale.toString());

        // Order matters: exact Locale constants first, then exact language_COUNTRY strings, then
        // language prefixes, then English United Kingdom. For example fr_CA matches CANADA_FRENCH,
        // fr_BE falls to the fr_ prefix and French France, zh_TW matches TRADITIONAL_CHINESE,
        // zh_HK takes the zh_ prefix, pt_BR and many es_ regions match exactly before their
        // prefixes, he_IL and iw_IL both give Hebrew, and en_AU or a bare language code such as pl
        // with no underscore reaches the default.
        if (thisLocale.equals(Locale.UK)
                || thisLocale.equals(Locale.ENGLISH))
            tgvLocale.set(TGVLocaleLocales.ENGLISH_UNITED_KINGDOM);
        else if (thisLocale.equals(Locale.CANADA_FRENCH))
            tgvLocale.set(TGVLocaleLocales.FRENCH_CANADA);
        else if (thisLocale.equals(Locale.FRANCE)
                || thisLocale.equals(Locale.FRENCH))
            tgvLocale.set(TGVLocaleLocales.FRENCH_FRANCE);
        else if (thisLocale.equals(Locale.CHINA)
                || thisLocale.equals(Locale.CHINESE)
                || thisLocale.equals(Locale.SIMPLIFIED_CHINESE)
                || thisLocale.equals(Locale.PRC))
            tgvLocale.set(TGVLocaleLocales.CHINESE_CHINA);
        else if (thisLocale.equals(Locale.TRADITIONAL_CHINESE))
            tgvLocale.set(TGVLocaleLocales.CHINESE_TAIWAN);
        else if (thisLocale.equals(Locale.GERMAN)
                || thisLocale.equals(Locale.GERMANY))
            tgvLocale.set(TGVLocaleLocales.GERMAN_GERMANY);
        else if (thisLocale.equals(Locale.ITALIAN)
                || thisLocale.equals(Locale.ITALY))
            tgvLocale.set(TGVLocaleLocales.ITALIAN_ITALY);
        else if (thisLocale.equals(Locale.JAPAN)
                || thisLocale.equals(Locale.JAPANESE))
            tgvLocale.set(TGVLocaleLocales.JAPANESE_JAPAN);
        else if (thisLocale.equals(Locale.KOREA)
                || thisLocale.equals(Locale.KOREAN))
            tgvLocale.set(TGVLocaleLocales.KOREAN_KOREA);
        else if (thisLocale.equals(Locale.US))
            tgvLocale.set(TGVLocaleLocales.ENGLISH_UNITED_STATES);
        else if (thisLocale.toString().equals("pl_PL"))
            tgvLocale.set(TGVLocaleLocales.POLISH_POLAND);
        else if (thisLocale.toString().equals("ru_RU"))
            tgvLocale.set(TGVLocaleLocales.RUSSIAN_RUSSIA);
        else if (thisLocale.toString().equals("tr_TR"))
            tgvLocale.set(TGVLocaleLocales.TURKISH_TURKEY);
        else if (thisLocale.toString().equals("pt_PT"))
            tgvLocale.set(TGVLocaleLocales.PORTUGUESE_PORTUGAL);
        else if (thisLocale.toString().equals("es_ES"))
            tgvLocale.set(TGVLocaleLocales.SPANISH_SPAIN);
        else if (thisLocale.toString().equals("ar_AR"))
            tgvLocale.set(TGVLocaleLocales.ARABIC);
        else if (thisLocale.toString().equals("bn_IN"))
            tgvLocale.set(TGVLocaleLocales.BEGALI_INDIA);
        else if (thisLocale.toString().equals("hr_HR"))
            tgvLocale.set(TGVLocaleLocales.CROATIAN_CROATIA);
        else if (thisLocale.toString().equals("cs_CZ"))
            tgvLocale.set(TGVLocaleLocales.CZECH_CZECH_REPUBLIC);
        else if (thisLocale.toString().equals("da_DK"))
            tgvLocale.set(TGVLocaleLocales.DANISH_DENMARK);
        else if (thisLocale.toString().equals("nl_NL"))
            tgvLocale.set(TGVLocaleLocales.DUTCH_THE_NETHERLANDS);
        else if (thisLocale.toString().equals("fi_FI"))
            tgvLocale.set(TGVLocaleLocales.FINNISH_FINLAND);
        else if (thisLocale.toString().equals("el_GR"))
            tgvLocale.set(TGVLocaleLocales.GREEK_GREECE);
        else if (thisLocale.toString().equals("gu_IN"))
            tgvLocale.set(TGVLocaleLocales.GUJARATI_INDIA);
        else if (thisLocale.toString().equals("he_IL"))
            tgvLocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
        else if (thisLocale.toString().equals("iw_IL"))
            tgvLocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
        else if (thisLocale.toString().equals("hi_IN"))
            tgvLocale.set(TGVLocaleLocales.HINDI_INDIA);
        else if (thisLocale.toString().equals("hu_HU"))
            tgvLocale.set(TGVLocaleLocales.HUNGARIAN_HUNGARY);
        else if (thisLocale.toString().equals("kn_IN"))
            tgvLocale.set(TGVLocaleLocales.KANNADA_INDIA);
        else if (thisLocale.toString().equals("ml_IN"))
            tgvLocale.set(TGVLocaleLocales.MALAYALAM_INDIA);
        else if (thisLocale.toString().equals("mr_IN"))
            tgvLocale.set(TGVLocaleLocales.MARATHI_INDIA);
        else if (thisLocale.toString().equals("no_NO"))
            tgvLocale.set(TGVLocaleLocales.NORWEGIAN);
        else if (thisLocale.toString().equals("pt_BR"))
            tgvLocale.set(TGVLocaleLocales.PORTUGUESE_BRAZIL);
        else if (thisLocale.toString().equals("pa_IN"))
            tgvLocale.set(TGVLocaleLocales.PUNJABI_INDIA);
        else if (thisLocale.toString().equals("ro_RO"))
            tgvLocale.set(TGVLocaleLocales.ROMANIAN_ROMANIA);
        else if (thisLocale.toString().equals("sk_SK"))
            tgvLocale.set(TGVLocaleLocales.SLOVAK_SLOVAKIA);
        else if (thisLocale.toString().equals("es_AR")
                || thisLocale.toString().equals("es_BO")
                || thisLocale.toString().equals("es_CL")
                || thisLocale.toString().equals("es_CO")
                || thisLocale.toString().equals("es_CR")
                || thisLocale.toString().equals("es_DO")
                || thisLocale.toString().equals("es_EC")
                || thisLocale.toString().equals("es_GT")
                || thisLocale.toString().equals("es_HN")
                || thisLocale.toString().equals("es_MX")
                || thisLocale.toString().equals("es_NI")
                || thisLocale.toString().equals("es_PA")
                || thisLocale.toString().equals("es_PE")
                || thisLocale.toString().equals("es_PR")
                || thisLocale.toString().equals("es_PY")
                || thisLocale.toString().equals("es_SV")
                || thisLocale.toString().equals("es_US")
                || thisLocale.toString().equals("es_UY")
                || thisLocale.toString().equals("es_VE"))
            tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
        else if (thisLocale.toString().equals("sv_SE"))
            tgvLocale.set(TGVLocaleLocales.SWEDISH_SWEDEN);
        else if (thisLocale.toString().equals("ta_IN"))
            tgvLocale.set(TGVLocaleLocales.TAMIL_INDIA);
        else if (thisLocale.toString().equals("te_IN"))
            tgvLocale.set(TGVLocaleLocales.TELUGU_INDIA);
        else if (thisLocale.toString().equals("th_TH"))
            tgvLocale.set(TGVLocaleLocales.THAI_THAILAND);
        else if (thisLocale.toString().equals("uk_UA"))
            tgvLocale.set(TGVLocaleLocales.UKRAINIAN_UKRAINE);
        else if (thisLocale.toString().equals("vi_VN"))
            tgvLocale.set(TGVLocaleLocales.VIETNAMESE_VIETNAM);
        // Back out and try to catch it on the partial name
        else if (thisLocale.toString().startsWith("pl_"))
            tgvLocale.set(TGVLocaleLocales.POLISH_POLAND);
        else if (thisLocale.toString().startsWith("ru_"))
            tgvLocale.set(TGVLocaleLocales.RUSSIAN_RUSSIA);
        else if (thisLocale.toString().startsWith("tr_"))
            tgvLocale.set(TGVLocaleLocales.TURKISH_TURKEY);
        else if (thisLocale.toString().startsWith("pt_"))
            tgvLocale.set(TGVLocaleLocales.PORTUGUESE_PORTUGAL);
        else if (thisLocale.toString().startsWith("es_"))
            tgvLocale.set(TGVLocaleLocales.SPANISH_SPAIN);
        else if (thisLocale.toString().startsWith("fr_"))
            tgvLocale.set(TGVLocaleLocales.FRENCH_FRANCE);
        else if (thisLocale.toString().startsWith("it_"))
            tgvLocale.set(TGVLocaleLocales.ITALIAN_ITALY);
        else if (thisLocale.toString().startsWith("ar_"))
            tgvLocale.set(TGVLocaleLocales.ARABIC);
        else if (thisLocale.toString().startsWith("bn_"))
            tgvLocale.set(TGVLocaleLocales.BEGALI_INDIA);
        else if (thisLocale.toString().startsWith("hr_"))
            tgvLocale.set(TGVLocaleLocales.CROATIAN_CROATIA);
        else if (thisLocale.toString().startsWith("cs_"))
            tgvLocale.set(TGVLocaleLocales.CZECH_CZECH_REPUBLIC);
        else if (thisLocale.toString().startsWith("da_"))
            tgvLocale.set(TGVLocaleLocales.DANISH_DENMARK);
        else if (thisLocale.toString().startsWith("de_"))
            tgvLocale.set(TGVLocaleLocales.GERMAN_GERMANY);

        else if (thisLocale.toString().startsWith("nl_"))
            tgvLocale.set(TGVLocaleLocales.DUTCH_THE_NETHERLANDS);
        else if (thisLocale.toString().startsWith("fi_"))
            tgvLocale.set(TGVLocaleLocales.FINNISH_FINLAND);
        else if (thisLocale.toString().startsWith("el_"))
            tgvLocale.set(TGVLocaleLocales.GREEK_GREECE);
        else if (thisLocale.toString().startsWith("gu_"))
            tgvLocale.set(TGVLocaleLocales.GUJARATI_INDIA);
        else if (thisLocale.toString().startsWith("he_"))
            tgvLocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
        else if (thisLocale.toString().startsWith("hi_"))
            tgvLocale.set(TGVLocaleLocales.HINDI_INDIA);
        else if (thisLocale.toString().startsWith("hu_"))
            tgvLocale.set(TGVLocaleLocales.HUNGARIAN_HUNGARY);
        else if (thisLocale.toString().startsWith("ja_"))
            tgvLocale.set(TGVLocaleLocales.JAPANESE_JAPAN);
        else if (thisLocale.toString().startsWith("ko_"))
            tgvLocale.set(TGVLocaleLocales.KOREAN_KOREA);
        else if (thisLocale.toString().startsWith("kn_"))
            tgvLocale.set(TGVLocaleLocales.KANNADA_INDIA);
        else if (thisLocale.toString().startsWith("ml_"))
            tgvLocale.set(TGVLocaleLocales.MALAYALAM_INDIA);
        else if (thisLocale.toString().startsWith("mr_"))
            tgvLocale.set(TGVLocaleLocales.MARATHI_INDIA);
        else if (thisLocale.toString().startsWith("no_"))
            tgvLocale.set(TGVLocaleLocales.NORWEGIAN);
        else if (thisLocale.toString().startsWith("pa_"))
            tgvLocale.set(TGVLocaleLocales.PUNJABI_INDIA);
        else if (thisLocale.toString().startsWith("ro_"))
            tgvLocale.set(TGVLocaleLocales.ROMANIAN_ROMANIA);
        else if (thisLocale.toString().startsWith("sk_"))
            tgvLocale.set(TGVLocaleLocales.SLOVAK_SLOVAKIA);
        else if (thisLocale.toString().startsWith("sv_"))
            tgvLocale.set(TGVLocaleLocales.SWEDISH_SWEDEN);
        else if (thisLocale.toString().startsWith("ta_"))
            tgvLocale.set(TGVLocaleLocales.TAMIL_INDIA);
        else if (thisLocale.toString().startsWith("te_"))
            tgvLocale.set(TGVLocaleLocales.TELUGU_INDIA);
        else if (thisLocale.toString().startsWith("th_"))
            tgvLocale.set(TGVLocaleLocales.THAI_THAILAND);
        else if (thisLocale.toString().startsWith("uk_"))
            tgvLocale.set(TGVLocaleLocales.UKRAINIAN_UKRAINE);
        else if (thisLocale.toString().startsWith("vi_"))
            tgvLocale.set(TGVLocaleLocales.VIETNAMESE_VIETNAM);
        else if (thisLocale.toString().startsWith("zh_"))
            tgvLocale.set(TGVLocaleLocales.CHINESE_CHINA);
        // End the second set of languages
        else
            tgvLocale.set(TGVLocaleLocales.ENGLISH_UNITED_KINGDOM);
    }

    /**
     * Root layout of the activity. It hands the input method a shared input connection, shows and
     * hides the soft keyboard, and on each layout pass infers keyboard visibility from how much of
     * the screen is still visible, passing the visible area to the display.
     */
    public class ViewWithBIC extends FrameLayout implements
            ViewTreeObserver.OnGlobalLayoutListener {

        protected PicselBIC bic;
        private Context ctx;
        private InputMethodManager imm;
        /**
         * Last seen visible frame size; onGlobalLayout does nothing further while the size stays
         * the same.
         */
        private int currentWidth = 0;
        private int currentHeight = 0;
        /**
         * Whether the next onCreateInputConnection adds the password variation to the input type.
         */
        private boolean isSecret = false;
        /**
         * Fraction of screen height: the keyboard is taken as shown when the visible area is
         * shorter than the screen by more than this share.
         */
        private final double MIN_KEYBOARD_HEIGHT = 0.30;

        @SuppressWarnings("deprecation")
        public ViewWithBIC(Context context) {
            super(context);
            imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Made once per view and returned from every onCreateInputConnection, so its state and
            // pending composition survive input restarts.
            bic = new PicselBIC(this, true, imm);
            // The view must be focusable, also in touch mode, to be the target the input method
            // attaches to.
            setFocusableInTouchMode(true);
            setFocusable(true);

            ctx = context;
            ViewTreeObserver treeObserver = getViewTreeObserver();
            // Layout callbacks drive keyboard visibility detection and the display's active
            // rectangle.
            if (treeObserver != null) {
                treeObserver.addOnGlobalLayoutListener(this);
            }
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            Configuration config = ctx.getResources().getConfiguration();
            TGVLog.d(debugTag, "onCreateInputConnection(),config.keyboard"
                    + config.keyboard);

            outAttrs.imeOptions = EditorInfo.IME_NULL;

            // Except on 12-key keypads, the input method's fullscreen extract editor is suppressed
            // so the display stays in view.
            if (config.keyboard != Configuration.KEYBOARD_12KEY)
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;

            // TODO: Change to input type number if keyboard is numeric type.
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            TGVLog.d(debugTag, "isSecret:" + isSecret);
            // Password variation is added on top of multi-line text when showSoftKeyboard last
            // asked for a secret keyboard.
            if (isSecret) {
                outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;

            }
            // Caps mode and initial selection come from the shared connection's editable, which
            // finishComposingText replaces with an empty builder, so both usually describe an
            // empty buffer with the cursor at 0.
            outAttrs.initialCapsMode = bic
                    .getCursorCapsMode(outAttrs.inputType);
            outAttrs.privateImeOptions = null;
            outAttrs.initialSelStart = Selection.getSelectionStart(bic
                    .myEditable);
            outAttrs.initialSelEnd = Selection
                    .getSelectionEnd(bic.myEditable);
            outAttrs.actionLabel = null;
            outAttrs.actionId = 0;
            outAttrs.extras = null;
            outAttrs.hintText = null;

            return bic;
        }

        public void showSoftKeyboard(boolean setsecretkeyboard, boolean force) {
            TGVLog.d(debugTag, "showSoftKeyboard(): " + setsecretkeyboard
                    + ", " + force);

            // restartInput makes the input method ask for a new connection, which is the only way
            // a changed password setting takes effect. Example: after a normal keyboard,
            // showSoftKeyboard(true, false) restarts with the password type; repeating the same
            // call only shows the keyboard again.
            if (isSecret != setsecretkeyboard || force == true) {
                isSecret = setsecretkeyboard;

                // if password input type is changed to normal type or vice
                // versa, reset keyboard
                imm.restartInput(this);
            }
            // The result is delivered through the view's handler; shown or already shown reports
            // the keyboard as visible to tgvApp, while any other result code reports it as not
            // visible.
            imm.showSoftInput(this, getInputFlag(), new ResultReceiver(
                    this.getHandler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    switch (resultCode) {
                    case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                    case InputMethodManager.RESULT_SHOWN:
                        tgvApp.keyboardVisible(true, true);
                        break;
                    default:
                        tgvApp.keyboardVisible(true, false);
                        break;
                    }
                }
            });
        }

        public void hideSoftKeyboard() {
            TGVLog.d(debugTag, "hideSoftKeyboard()");
            // Pending composing text is sent to the app before the keyboard goes away so it is not
            // lost.
            bic.commitThenClearComposingText();
            // Hiding uses the root view's window token, which is this same view when it is the
            // activity's content.
            imm.hideSoftInputFromWindow(viewGroup.getWindowToken(), 0);

            if (tgvApp != null) {
                tgvApp.keyboardVisible(true, false);
            }
        }

        @Override
        public void onGlobalLayout() {
            int vbottom;
            int vtop;
            // Full display height in pixels, the reference against which the shrunken visible
            // height is compared.
            int windowHeight = getResources().getDisplayMetrics().heightPixels;
            Rect visibleWorkspace = new Rect();

            viewGroup.getWindowVisibleDisplayFrame(visibleWorkspace);
            TGVLog.d(debugTag, "onGlobalLayout()");

            // The title bar height is cut off the top so the rectangle covers only the area below
            // it.
            visibleWorkspace.top += getTitleBarHeight();

            // Layout passes that leave the visible size unchanged do not re-report keyboard state
            // or reset the rectangle.
            if ((currentWidth == visibleWorkspace.width())
                    && (currentHeight == visibleWorkspace.height())) {
                TGVLog.d(debugTag, "Don't bother resetting focusable rectangle");
            }

            else {
                currentWidth = visibleWorkspace.width();
                currentHeight = visibleWorkspace.height();

                // Example with a 1280-pixel screen: a visible height of 700 leaves 580, more than
                // 0.30 times 1280 or 384, so the keyboard counts as visible; a visible height of
                // 1200 leaves 80 and counts as hidden.
                if (windowHeight - visibleWorkspace.height() > MIN_KEYBOARD_HEIGHT
                        * windowHeight)
                    tgvApp.keyboardVisible(true, true);
                else
                    tgvApp.keyboardVisible(true, false);

                // The active rectangle is passed as width, height, left and top, and only when
                // this view is at least as tall as the visible frame.
                if (viewGroup.getHeight() >= visibleWorkspace.height()) {

                    vtop = visibleWorkspace.top;
                    vbottom = visibleWorkspace.bottom;

                    tgvDisplay.screenSetActiveRectangle(
                            visibleWorkspace.width(),
                            vbottom - vtop, visibleWorkspace.left, vtop);
                }
            }
        }
    }

    /**
     * Input connection with its own editable that relays input-method edits to tgvApp: composing
     * text as whole strings, committed text, and left deletions as backspace characters. After
     * each commit the editable is swapped for an empty one, so every composition starts from a
     * blank buffer.
     */
    private class PicselBIC extends BaseInputConnection {

        /**
         * The last extracted-text request from the input method; once set, updateExtractedText
         * pushes the buffer back under its token after each edit.
         */
        private ExtractedTextRequest etReq = null;
        /**
         * Latest composing string not yet committed to the app; committed by finishComposingText
         * or commitThenClearComposingText and cleared by any commit.
         */
        private String currentComposition = null;
        /**
         * Public so the enclosing view can read its selection; finishComposingText replaces the
         * object rather than clearing it, so a reference taken earlier keeps pointing to the old
         * buffer.
         */
        public SpannableStringBuilder myEditable;
        private InputMethodManager imm;
        private ViewWithBIC view;

        public PicselBIC(ViewWithBIC view, boolean fullEditor,
                InputMethodManager imm) {
            super(view, fullEditor);

            // Starts empty, without spans and with the cursor at 0, the same state
            // finishComposingText restores.
            myEditable = new SpannableStringBuilder();
            myEditable.clear();
            myEditable.clearSpans();
            Selection.setSelection(myEditable, 0);
            this.imm = imm;
            this.view = view;
        }

        /**
         * Sends the whole buffer back, start offset 0 and partial offsets -1, meaning the full
         * text is replaced; it does nothing until the input method has requested extracted text at
         * least once.
         */
        private void updateExtractedText() {
            ExtractedTextRequest req = etReq;
            if (req != null) {
                ExtractedText outText = new ExtractedText();
                if (myEditable != null) {
                    int N = myEditable.length();
                    outText.partialEndOffset = -1;
                    outText.partialStartOffset = -1;
                    int partialEndOffset = N;
                    int partialStartOffset = 0;
                    // With monitoring requested, subSequence keeps the spans; otherwise a plain
                    // string copy is sent.
                    if ((req.flags & GET_EXTRACTED_TEXT_MONITOR) != 0) {
                        outText.text = myEditable.subSequence(partialStartOffset,
                                partialEndOffset);
                    } else {
                        outText.text = TextUtils.substring(myEditable,
                                partialStartOffset, partialEndOffset);
                    }
                    outText.flags = 0;
                    outText.startOffset = 0;
                    outText.selectionStart = Selection.getSelectionStart(myEditable);
                    outText.selectionEnd = Selection.getSelectionEnd(myEditable);
                    imm.updateExtractedText(view, req.token, outText);
                }
            }
        }

        /**
         * The base class's default editing calls work on the editable returned here, so
         * super.setComposingText, commitText and the deletions all change myEditable.
         */
        @Override
        public Editable getEditable() {
            TGVLog.d(debugTag, "PBIC: getEditable," + myEditable.toString());
            return myEditable;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            TGVLog.d(debugTag, "PBIC: setComposingText," + text.toString());
            // The whole composing string is stored and sent each time, not a difference; typing he
            // then hel sends he, then hel.
            currentComposition = text.toString();
            boolean result = super.setComposingText(text, newCursorPosition);
            tgvApp.imeTextComposing(text.toString());
            updateExtractedText();
            return result;
        }

        @Override
        public boolean beginBatchEdit() {
            TGVLog.d(debugTag, "beginBatchEdit");
            return super.beginBatchEdit();
        }

        @Override
        public boolean clearMetaKeyStates(int states) {
            TGVLog.d(debugTag, "clearMetaKeyStates");
            return super.clearMetaKeyStates(states);
        }

        @Override
        public boolean commitCompletion(CompletionInfo text) {
            TGVLog.d(debugTag, "commitCompletion:" + text.toString());
            boolean result = super.commitCompletion(text);
            updateExtractedText();

            // A chosen completion clears the pending composition without sending it to the app.
            currentComposition = null;

            return result;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {

            TGVLog.d(debugTag, "commitText:" + text.toString() + "length"
                    + text.length());
            // An empty commit is sent to the app as one backspace press, code 8, with no matching
            // release.
            if (text.length() == 0) {
                TGVLog.d(debugTag, "String is nothing");

                tgvApp.keyPress(8, 0x00000000);

            } else {

                // Non-empty commits go to the app as text, before the local editable is updated.
                tgvApp.imeTextCommitted(text.toString());
            }
            boolean result = super.commitText(text, newCursorPosition);

            updateExtractedText();
            // The composition is cleared first so the finishComposingText call below does not send
            // the same text a second time, then the buffer is reset.
            currentComposition = null;

            finishComposingText();
            return result;
        }

        @Override
        public boolean deleteSurroundingText(int leftLength, int rightLength) {
            TGVLog.d(debugTag, "deleteSurroundingText:" + leftLength + ","
                    + rightLength);
            boolean result = super.deleteSurroundingText(leftLength, rightLength);

            // Only pure left deletions reach the app, as that many backspace characters: a left
            // length of 3 sends three backspaces. Deletions that also remove text to the right
            // only change the local editable.
            if (rightLength == 0) {
                StringBuffer backspaces = new StringBuffer(leftLength);
                for (int i = 0; i < leftLength; i++) {
                    backspaces.append("\b");
                }

                tgvApp.imeTextCommitted(backspaces.toString());
            }

            updateExtractedText();
            return result;
        }

        @Override
        public boolean endBatchEdit() {
            TGVLog.d(debugTag, "endBatchEdit");
            return super.endBatchEdit();
        }

        @Override
        public boolean finishComposingText() {
            TGVLog.d(debugTag, "finishComposingText");
            boolean result = super.finishComposingText();
            // Commits any pending composition to the app, then discards the buffer so the next
            // composition starts empty with the cursor at 0.
            if (currentComposition != null) {
                tgvApp.imeTextCommitted(currentComposition);
                currentComposition = null;
            }

            myEditable = null;
            myEditable = new SpannableStringBuilder();
            myEditable.clear();
            myEditable.clearSpans();
            Selection.setSelection(myEditable, 0);
            return result;
        }

        @Override
        public int getCursorCapsMode(int reqModes) {
            TGVLog.d(debugTag, "getCursorCapsMode");
            return super.getCursorCapsMode(reqModes);
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request,
                int flags) {
            ExtractedText outText = new ExtractedText();
            // The request is kept for later pushes by updateExtractedText; the request's own
            // flags, not the separate flags argument, pick between the span-preserving and
            // plain-string copies.
            etReq = request;

            if (myEditable != null) {
                int N = myEditable.length();
                outText.partialEndOffset = -1;
                outText.partialStartOffset = -1;
                int partialEndOffset = N;
                int partialStartOffset = 0;
                if ((request.flags & GET_EXTRACTED_TEXT_MONITOR) != 0) {
                    outText.text = myEditable.subSequence(partialStartOffset,
                            partialEndOffset);
                } else {
                    outText.text = TextUtils.substring(myEditable,
                            partialStartOffset, partialEndOffset);
                }
                outText.flags = 0;
                outText.startOffset = 0;
                outText.selectionStart = Selection.getSelectionStart(myEditable);
                outText.selectionEnd = Selection.getSelectionEnd(myEditable);
            } else
                outText = null;
            return outText;
        }

        @Override
        public CharSequence getTextAfterCursor(int length, int flags) {
            TGVLog.d(debugTag, "getTextAfterCursor");
            return super.getTextAfterCursor(length, flags);
        }

        @Override
        public CharSequence getTextBeforeCursor(int length, int flags) {
            TGVLog.d(debugTag, "getTextBeforeCursor 1");
            return super.getTextBeforeCursor(length, flags);
        }

        @Override
        public boolean performContextMenuAction(int id) {
            TGVLog.d(debugTag, "performContextMenuAction");
            return super.performContextMenuAction(id);
        }

        @Override
        public boolean performEditorAction(int editorAction) {
            TGVLog.d(debugTag, "performEditorAction");
            return super.performEditorAction(editorAction);
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data) {
            TGVLog.d(debugTag, "performPrivateCommand");
            return super.performPrivateCommand(action, data);
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled) {
            TGVLog.d(debugTag, "reportFullscreenMode:" + enabled);
            // Only the switch into fullscreen mode is reported to the app as keyboard visible;
            // leaving it is not reported here.
            if (enabled)
                tgvApp.keyboardVisible(true, true);
            return super.reportFullscreenMode(enabled);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            TGVLog.d(debugTag, "sendKeyEvent:" + event.getKeyCode());

            int keyCode = event.getKeyCode();
            // Only key releases are handled locally; down events go straight to the base class
            // below.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DEL:
                    // Deletes one character before the cursor in the local buffer, inside a batch
                    // edit; at position 0 nothing is deleted.
                    beginBatchEdit();
                    int pos = Selection.getSelectionStart(myEditable);

                    TGVLog.d(debugTag, "deleting char at cursor: " + pos);
                    if (pos > 0) {
                        myEditable.delete(pos - 1, pos);
                    }
                    endBatchEdit();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    int selpos = Selection.getSelectionStart(myEditable);
                    // Moves the cursor one step right; with the cursor already at the end, the
                    // buffer is emptied instead. Example: abc with the cursor at 3 becomes an
                    // empty buffer with the cursor at 0.
                    if (selpos > -1 && selpos < myEditable.length()) {
                        Selection.setSelection(myEditable, selpos + 1);
                    }
                    /*
                     * We've reached the end of the string, so don't let them
                     * "walk off the end"
                     */
                    else if (selpos == myEditable.length()) {
                        myEditable.clear();
                        myEditable.clearSpans();
                        Selection.setSelection(myEditable, 0);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Moves the cursor one step left; at position 0 the buffer is emptied,
                    // mirroring the right-arrow case.
                    selpos = Selection.getSelectionStart(myEditable);
                    if (selpos > 0) {
                        Selection.setSelection(myEditable, selpos - 1);
                    }
                    /*
                     * We've reached the beginning of the string so don't let
                     * them "walk off" the beginning
                     */
                    else if (selpos == 0) {
                        myEditable.clear();
                        myEditable.clearSpans();
                        Selection.setSelection(myEditable, 0);
                    }
                    break;
                default:
                    // If we detected enter, then rebuild the keyboard to
                    // start again
                    if (event.getUnicodeChar() == 0x0A) {
                        // The composition is committed and the buffer reset before the restart, so
                        // the new connection starts empty.
                        finishComposingText();
                        imm.restartInput(view);
                    }
                    break;
                }
            }
            // Every key event, after any local handling, is also given to the base implementation
            // for normal dispatch.
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean setSelection(int start, int end) {
            TGVLog.d(debugTag, "setSelection");
            return super.setSelection(start, end);
        }

        /**
         * Sends pending composing text to the app but, unlike finishComposingText, leaves the
         * editable and the input method's composing state unchanged.
         */
        public void commitThenClearComposingText() {
            TGVLog.d(debugTag, "commitThenClearComposingText");

            if (currentComposition != null) {
                tgvApp.imeTextCommitted(currentComposition);
                currentComposition = null;
            }
        }
    }

    /**
     * convert from Android key to TGV command
     * 
     * @param keyCode
     *            input Android key
     * @param keyCtrl
     *            true if control key is pressed
     * @param keyShift
     *            true if shift key is pressed
     * 
     * @return TGVCommand value equivalent to supplied Android key code
     */

    private TGVCommand translateCommand(int keyCode, boolean keyCtrl,
            boolean keyShift) {
        // Returns NONE for any key or modifier combination without a mapping.
        TGVCommand cmd = TGVCommand.NONE;

        TGVLog.d(debugTag, "translateCommand:::keyCode " + keyCode);
        // Ctrl plus Shift is tested first so those keys are not caught by the Ctrl-only branch:
        // Ctrl+Shift+Home gives SelectionDocStart, Ctrl+Home gives DocStart and Shift+Home gives
        // SelectionLineStart.
        if (keyCtrl && keyShift) {
            TGVLog.d(debugTag, "translateCommand:::ctrl+shift pressed:::"
                    + keyCode);

            switch (keyCode) {
            case KeyEvent.KEYCODE_MOVE_HOME:
                cmd = TGVCommand.SelectionDocStart;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                cmd = TGVCommand.SelectionDocEnd;
                break;
            }
        }

        else if (keyCtrl) // ctrl pressed only
        {
            TGVLog.d(debugTag, "translateCommand:::ctrl pressed:::" + keyCode);

            switch (keyCode) {
            case KeyEvent.KEYCODE_C:
                cmd = TGVCommand.COPY;
                break;
            case KeyEvent.KEYCODE_F:
                cmd = TGVCommand.SEARCH;
                break;
            case KeyEvent.KEYCODE_S:
                cmd = TGVCommand.SAVE;
                break;
            case KeyEvent.KEYCODE_V:
                cmd = TGVCommand.PASTE;
                break;
            case KeyEvent.KEYCODE_X:
                cmd = TGVCommand.CUT;
                break;
            case KeyEvent.KEYCODE_Z:
                cmd = TGVCommand.UNDO;
                break;
            case KeyEvent.KEYCODE_Y:
                cmd = TGVCommand.REDO;
                break;

            case KeyEvent.KEYCODE_MOVE_HOME:
                cmd = TGVCommand.DocStart;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                cmd = TGVCommand.DocEnd;
                break;
            }// switch
        }// else if keyCtrl

        else if (keyShift) // ctrl not pressed, shift pressed
        {
            TGVLog.d(debugTag, "translateCommand:::shift pressed:::" + keyCode);

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                cmd = TGVCommand.SelectionLineUp;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cmd = TGVCommand.SelectionCharForward;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cmd = TGVCommand.SelectionCharBack;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cmd = TGVCommand.SelectionLineDown;
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                cmd = TGVCommand.SelectionLineStart;
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                cmd = TGVCommand.SelectionLineEnd;
                break;
            }// switch
        }// else if shift

        return cmd;
    }

    /**
     * Maps non-character keys to TGVKey values, NONE when unmapped; the volume keys become the
     * zoom values that keyCodeIsRelevantToOurInterests then filters out of key events.
     */
    private TGVKey translateSpecialKey(int keyCode) {
        TGVKey retKey = TGVKey.NONE;
        TGVLog.d(debugTag, "translateSpecialKey:::" + keyCode);

        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            retKey = TGVKey.UP;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            retKey = TGVKey.DOWN;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            retKey = TGVKey.LEFT;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            retKey = TGVKey.RIGHT;
            break;
        case KeyEvent.KEYCODE_DEL:
            retKey = TGVKey.BACKSPACE;
            break;
        case KeyEvent.KEYCODE_SEARCH:
            retKey = TGVKey.SEARCH;
            break;
        case KeyEvent.KEYCODE_BACK:
            retKey = TGVKey.BACK;
            break;
        case KeyEvent.KEYCODE_MOVE_HOME:
            retKey = TGVKey.HOME;
            break;
        case KeyEvent.KEYCODE_MOVE_END:
            retKey = TGVKey.END;
            break;
        case KeyEvent.KEYCODE_PAGE_UP:
            retKey = TGVKey.PAGEUP;
            break;
        case KeyEvent.KEYCODE_PAGE_DOWN:
            retKey = TGVKey.PAGEDOWN;
            break;

        case KeyEvent.KEYCODE_VOLUME_UP:
            retKey = TGVKey.DED_ZOOM_IN;
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            retKey = TGVKey.DED_ZOOM_OUT;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            retKey = TGVKey.DED_SELECT;
            break;
        }

        return retKey;
    }

    /**
     * call notifyDialogVisible on TGVDisplay so it can internally switch to
     * software.
     * 
     * @param visible
     *            - <code>true</code> if a TGVDialog and the TGVDisplay when
     *            dialogs are visible; <code>false</code> if not
     */
    public void notifyDialogVisible(boolean visible) {
        // Just forwards to the current display, OpenGL or software.
        tgvDisplay.notifyDialogVisible(visible);
    }

    /**
     * used to correct coordinate translations.
     * 
     * @return title bar height in pixels, never negative
     */
    private int getTitleBarHeight() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // Title bar height is the content view's top minus the top of the visible frame, clamped
        // at zero: a content top of 0 with a frame top of 50 gives -50 and so 0.
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT)
                .getTop();
        int titleBarHeight = contentViewTop - rectangle.top;

        if (titleBarHeight < 0)
            titleBarHeight = 0;
        return titleBarHeight;
    }

    /**
     * detect hardware acceleration for a window
     * 
     * @param activity
     *            activity to inspect for hardware acceleration
     * @return true if activity has hardware acceleration ENABLED for its window
     *         or content view
     */
    @SuppressWarnings("deprecation")
    public static boolean hasHardwareAcceleration(final Activity activity) {
        // If the window is hardware-accelerated, the view is too
        Window window = activity.getWindow();

        // The window flag is checked first; failing that, the activity's manifest flags are read.
        // Neither set, or a failed lookup, gives false.
        if (window != null) {
            WindowManager.LayoutParams winParms = window.getAttributes();

            if ((winParms.flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0)
                return true;
        }

        // Check app:hardwareAccelerated="true" attribute for an activity
        try {
            if ((activity
                    .getPackageManager()
                    .getActivityInfo(activity.getComponentName(),
                            0 /* no meta-data */).flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
            TGVLog.e(debugTag, "getActivityInfo(self) should not fail");
        } // NameNotFoundException

        return false;
    }

    public boolean onCheckIsTextEditor() {
        return true;
    }

    /*
     * 
     * @see com.valrofen.tgv.DRMChecker.DRMCallback#noValidLicense(int)
     */
    public void noValidLicense(int status) {

    }

    /*
     * 
     * @see com.valrofen.tgv.DRMChecker.DRMCallback#validLicense()
     */
    public void validLicense() {

    }

    /*
     * 
     * @see com.valrofen.tgv.DRMChecker.DRMCallback#noCheckMade()
     */
    public void noCheckMade() {
        // Only logs; noValidLicense and validLicense do nothing here.
        TGVLog.d(debugTag, "noCheckMade");
    }

    /**
     * Reaches multi-touch MotionEvent methods through reflection. Each method is looked up once
     * when the object is built; every query falls back to a default, a count of 1 or an id or
     * coordinate of 0, when its lookup failed or the call throws.
     */
    private class TouchScreenReflector {
        /** getPointerCount via reflection */
        private Method reflectGetPointerCount;
        /** getPointerId via reflection */
        private Method reflectGetPointerId;
        /** getX(int) via reflection */
        private Method reflectGetX;
        /** getY(int) via reflection */
        private Method reflectGetY;
        /** value of MotionEvent.ACTION_POINTER_DOWN */
        public static final int ACTION_POINTER_DOWN = 5;

        /** value of MotionEvent.ACTION_POINTER_UP */
        public static final int ACTION_POINTER_UP = 6;

        /**
         * constructor
         */
        public TouchScreenReflector() {
            // Lookups happen once here, so later queries only invoke the cached Method objects.
            initMembers();
        }

        /**
         * if available, discover important methods via reflection
         */
        private void initMembers() {
            // Each lookup has its own try block, so one missing method leaves the others usable.
            try {
                reflectGetPointerCount = MotionEvent.class
                        .getMethod("getPointerCount");
            } catch (NoSuchMethodException e) {
                TGVLog.d(debugTag,
                        "MotionEvent.getPointerCount() not supported");
            }

            try {
                Class<?> c = MotionEvent.class;
                @SuppressWarnings("rawtypes")
                Class[] partypes = { int.class };
                reflectGetPointerId = c.getMethod("getPointerId", partypes);
            } catch (NoSuchMethodException e) {
                TGVLog.d(debugTag, "MotionEvent.getPointerId() not supported");
            }
            try {
                reflectGetX = MotionEvent.class.getMethod("getX", int.class);
            } catch (NoSuchMethodException e) {
                TGVLog.d(debugTag, "MotionEvent.getX() not supported");
            }
            try {
                reflectGetY = MotionEvent.class.getMethod("getY", int.class);
            } catch (NoSuchMethodException e) {
                TGVLog.d(debugTag, "MotionEvent.getY() not supported");
            }

        }

        /**
         * getPointerCount() via reflection
         * 
         * @param ev
         *            MotionEvent to query
         * @return number of pointers, 1 if not available
         */
        public int getPointerCount(MotionEvent ev) {
            int pCount;

            // Without the method every event counts as single-touch, which sends onTouch down its
            // primary-coordinate paths.
            if (reflectGetPointerCount == null) {
                pCount = 1;
            } else {
                try {
                    Object retObject = reflectGetPointerCount.invoke(ev);
                    // The boxed Integer from invoke is unboxed into the count.
                    pCount = (Integer) retObject;
                } catch (Exception e) {
                    TGVLog.d(debugTag, "getPointerCount, exception");
                    pCount = 1; // force default value
                }
            }

            return pCount;

        }

        public int getPointerId(MotionEvent ev, int index) {
            int id = 0;

            // With no method or a failing call the id is 0, so every touch maps to the TOUCHBASE
            // id.
            if (reflectGetPointerId != null) {
                try {
                    Object retObject = reflectGetPointerId.invoke(ev, index);
                    id = (Integer) retObject;
                } catch (Exception e) {
                    TGVLog.d(debugTag, "getPointerId, exception");
                    id = 0; // force default
                }
            }
            return id;
        }

        public int getX(MotionEvent ev, int index) {
            int x = 0;
            // The float coordinate is truncated toward zero, so 12.9 becomes 12; any exception
            // gives 0.
            if (reflectGetPointerId != null) {
                try {
                    Object retObject = reflectGetX.invoke(ev, index);
                    float fResult = (Float) retObject;
                    x = (int) fResult;
                } catch (Exception e) {
                    TGVLog.d(debugTag, "getX, exception");
                    x = 0;
                }
            }
            return x;
        }

        public int getY(MotionEvent ev, int index) {
            int y = 0;
            if (reflectGetPointerId != null) {
                try {

                    // Passing the index in an Object array is the same varargs call as passing it
                    // directly.
                    Object[] argList = { index };

                    Object retObject = reflectGetY.invoke(ev, argList);

                    float fResult = (Float) retObject;

                    y = (int) fResult;
                } catch (Exception e) {
                    TGVLog.d(debugTag, "getY, exception");
                    y = 0;
                }
            }
            return y;
        }
    }

    /**
     * Forwards storage-card mount and unmount broadcasts to tgvFileSys; the file data scheme is
     * added because these media broadcasts carry a file URI and are not matched without it.
     */
    private class CardStateBroadcastReceiver extends BroadcastReceiver {
        IntentFilter intentFilter;

        /*
         * 
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            TGVLog.d(debugTag, "SD card state changed:" + intent.getAction());
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()))
                tgvFileSys.notifyCardUnmount();
            else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
                tgvFileSys.notifyCardMount();
        }

        public void register() {
            // A non-null filter marks the receiver as registered, so repeated calls register it
            // only once.
            if (intentFilter == null) {
                intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                intentFilter.addDataScheme("file");
                registerReceiver(this, intentFilter);
            }
        }

        public void unregister() {
            // Unregisters without checking; doCleanUp nulls the field afterwards so this runs once
            // per receiver.
            unregisterReceiver(this);
        }
    }

    /**
     * Only plain state is set up here because the activity has no Context yet; views, receivers
     * and reflectors are created in onCreate. All ten touch slots start free.
     */
    public TGVBase(String libPath) {
        tgvCore = new TGVCore(this, libPath);

        touchPoints = new TGVTouchPoint[MAX_TOUCHES];
        for (int idx = 0; idx < MAX_TOUCHES; ++idx) {
            touchPoints[idx] = new TGVTouchPoint();
        }
        getNewClipboardText = true;

    }

    /**
     * Same as the path constructor except TGVCore is built without a library path.
     */
    public TGVBase() {
        tgvCore = new TGVCore(this);

        touchPoints = new TGVTouchPoint[MAX_TOUCHES];
        for (int idx = 0; idx < MAX_TOUCHES; ++idx) {
            touchPoints[idx] = new TGVTouchPoint();
        }
        getNewClipboardText = true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This activity is passed as the callback, so the result arrives in noValidLicense,
        // validLicense or noCheckMade.
        drmChecker = new DRMChecker(this);

        if (drmChecker != null)
            drmChecker.doCheck(this);

        // tgvApp is fetched before the root view is built because the view and its input
        // connection call into it.
        tgvApp = TGVApp.getInstance();
        viewGroup = new ViewWithBIC(this);

        // The probe runs only once per process; later activities reuse the cached result.
        GpuCapability gpuCapability = gpuRenderingCapable();

        View tgvDisplayAndroidView = null;

        // OpenGL is used only when TGVCore allows it and the probe found the GPU acceptable;
        // otherwise the software display is used.
        if (TGVCore.useOpenGL() && (gpuCapability == GpuCapability.CAPABLE)) {
            TGVLog.d(debugTag, "onCreate: gpu hardware rendering is enabled. "
                    + "tgvCore.useOpenGL=" + TGVCore.useOpenGL() + " gpuCapable="
                    + gpuCapability);

            TGVGlDisplay tgvGlDisplay = new TGVGlDisplay(this, this);
            TGVGlRenderer tgvGlRenderer = new TGVGlRenderer(tgvGlDisplay);
            tgvGlDisplay.setRenderer(tgvGlRenderer);
            // The GL view redraws only when a render is requested, not continuously.
            tgvGlDisplay.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            tgvDisplay = tgvGlDisplay;
            tgvDisplayAndroidView = tgvGlDisplay;
        } else {
            TGVLog.d(debugTag,
                    "onCreate: gpu hardware rendering is disabled. "
                            + "tgvCore.useOpenGL=" + TGVCore.useOpenGL()
                            + " gpuCapable=" + gpuCapability);
            TGVDisplay tgvSwDisplay = new TGVDisplay(this, this);
            tgvDisplay = tgvSwDisplay;
            tgvDisplayAndroidView = tgvSwDisplay;
        }

        // The video view is added first, so the display added next is drawn above it in the frame
        // layout.
        if (TGVVideo.isVideoEnabled()) {
            tgvVideo = new TGVVideo(this, tgvDisplay);
            viewGroup.addView(tgvVideo);
        }

        viewGroup.addView(tgvDisplayAndroidView);

        // Hook for subclasses that must change the window before content is set, such as
        // requesting no title.
        onPreContentViewSetup();

        setContentView(viewGroup);

        // Touches are taken from the display view itself, whose coordinates onTouch reports.
        tgvDisplayAndroidView.setOnTouchListener(this);

        tgvFileSys = new TGVFileSys();
        tgvNetwork = new TGVNetwork(this);
        // Both receivers registered here are undone by doCleanUp.
        tgvNetwork.registerNetworkStateBroadcastReceiver();
        cardStateReceiver = new CardStateBroadcastReceiver();
        cardStateReceiver.register();

        // The reflectors must exist before any key or touch reaches onKeyDown, onKeyUp or onTouch,
        // which use them without null checks.
        tsReflector = new TouchScreenReflector();
        keyEventReflector = new KeyEventReflector();
        tgvControl = TGVControl.getInstance();
        // The listener is stored in a field as it is added so doCleanUp can remove the same
        // instance.
        tgvControl.addControlListener(tgvControlListener = new TGVControlAdapter() {

            @Override
            public void onZoom(TGVControlZoomEvent event) {
                zoomLevel = (int) event.getZoom();
                minZoom = (int) event.getMinZoom();
                maxZoom = (int) event.getMaxZoom();
            }
        });
        new TGVTcp(this);
        new TGVSystem(this);
    }

    /**
     * Empty by default; runs after the views are added and before setContentView.
     */
    public void onPreContentViewSetup() {
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TGVLog.d(debugTag, "onAttachedToWindow:hasHardwareAcceleration="
                + hasHardwareAcceleration(this));
    }

    @Override
    protected void onDestroy() {
        TGVLog.d(debugTag, "onDestroy:" + isFinishing());
        // Cleanup may already have run in onPause; the null checks make those steps skip on this
        // second pass.
        doCleanUp();
        super.onDestroy();
    }

    private void eglCheckError(EGL10 egl, String prompt) {
        // Errors are only logged, in hex, and never thrown, so the probe continues through each
        // step.
        int eglErr = egl.eglGetError();
        if (eglErr != EGL10.EGL_SUCCESS) {
            TGVLog.d("EGL", prompt + " error " + Integer.toHexString(eglErr));
        }
    }

    /**
     * Accepts any renderer by default; subclasses can return false for a GL_RENDERER string to
     * force software rendering.
     */
    protected boolean isAcceptableGpu(String rendererString) {
        return true;
    }

    /**
     * Checks to see if the device can implement OpenGL Rendering. The result
     * is cached after the first check.
     * 
     * @return GpuCapability.CAPABLE if OpenGL can be used.
     */
    private GpuCapability gpuRenderingCapable() {
        boolean capable = false;
        EGL10 egl = (EGL10) EGLContext.getEGL();

        // The cached result from an earlier probe is returned without touching EGL again.
        if (TGVBase.gpuCapable != GpuCapability.UNDETECTED)
            return TGVBase.gpuCapable;

        EGLDisplay eglDpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The default display must be initialized before configs, contexts and surfaces can be
        // created on it.
        egl.eglInitialize(eglDpy, version);
        eglCheckError(egl, "eglInitialize");

        // Asks for a config with a 16-bit depth buffer and uses only the first one returned.
        int[] configAttribs = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
        EGLConfig[] eglConfig = new EGLConfig[1];
        int[] num_config = new int[1];
        egl.eglChooseConfig(eglDpy, configAttribs, eglConfig, 1, num_config);
        eglCheckError(egl, "eglChooseConfig");
        EGLConfig config = eglConfig[0];

        // Create context
        EGLContext context = egl.eglCreateContext(eglDpy, config,
                EGL10.EGL_NO_CONTEXT, null);
        eglCheckError(egl, "eglCreateContext");

        // Create surface
        int surfAttribs[] = {
                EGL10.EGL_WIDTH,
                16, // Very small to conform to all surface types
                EGL10.EGL_HEIGHT, 16, EGL10.EGL_NONE };
        // A tiny 16 by 16 off-screen surface is enough to make the context current so the renderer
        // string can be queried.
        EGLSurface surface = egl.eglCreatePbufferSurface(eglDpy, config,
                surfAttribs);
        eglCheckError(egl, "eglCreatePbufferSurface");

        // A failed surface is only logged; the probe still continues to the query.
        if (surface == EGL10.EGL_NO_SURFACE)
            TGVLog.d("EGL", "EGL_NO_SURFACE created");

        // Make surface as current
        egl.eglMakeCurrent(eglDpy, surface, surface, context);
        // glGetString needs a current context, which is why the pbuffer is made current just
        // above.
        String rendererString = ((GL11) context.getGL())
                .glGetString(GL11.GL_RENDERER);
        TGVLog.d("EGL", "GL_RENDERER: " + rendererString);
        capable = isAcceptableGpu(rendererString);

        // clean up
        egl.eglMakeCurrent(eglDpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
        // Resources are released after the context is unbound: surface, context, then the display
        // connection.
        egl.eglDestroySurface(eglDpy, surface);
        egl.eglDestroyContext(eglDpy, context);
        egl.eglTerminate(eglDpy);

        // The outcome is stored in the static field so every later call, from any instance,
        // returns it.
        TGVBase.gpuCapable = capable ? GpuCapability.CAPABLE
                : GpuCapability.INCAPABLE;

        return TGVBase.gpuCapable;

    }

    /**
     * Reads the Ctrl modifier through KeyEvent.isCtrlPressed when reflection finds it, and
     * otherwise tracks Ctrl down and up events itself.
     */
    private class KeyEventReflector {
        /*
         * various fields from KeyEvent which are available in API 11+ If
         * <uses-sdk android:minSdkVersion=&qout;<11&qout;, these might not
         * resolve
         */
        public static final int KEYCODE_MOVE_HOME = 122; // KeyEvent.
                                                            // KEYCODE_MOVE_HOME
        public static final int KEYCODE_MOVE_END = 123; // KeyEvent.
                                                           // KEYCODE_MOVE_END
        public static final int KEYCODE_PAGE_UP = 92; // KeyEvent.
                                                         // KEYCODE_PAGE_UP
        public static final int KEYCODE_PAGE_DOWN = 93; // KeyEvent.
                                                           // KEYCODE_PAGE_DOWN
        private boolean ctrlKeyPressed;
        /** isCtrlPressed via reflection */
        private Method reflectIsCtrlPressed;

        /**
         * constructor
         */
        public KeyEventReflector() {
            // Fallback Ctrl state starts released.
            ctrlKeyPressed = false; // initially false

            initMembers();
        }

        /**
         * if available, discover important methods via reflection
         */
        private void initMembers() {
            // When the lookup fails, isCtrlPressed uses the state kept by trackCtrlKey instead.
            try {
                reflectIsCtrlPressed = KeyEvent.class
                        .getMethod("isCtrlPressed");
            } catch (NoSuchMethodException e) {
                TGVLog.d(debugTag, "KeyEvent.isCtrlPressed() not supported");
            }

        }

        /**
         * set internal ctrlKeyPressed from KeyEvent only if reflectIsCtrlKey is
         * not available
         * 
         * @param keyCode
         *            control press/release key detection
         * @param pressed
         *            press(true)/release(false) detection
         */
        public void trackCtrlKey(int keyCode, boolean pressed) {
            // Only in fallback mode, and only for the left or right Ctrl keys, is the stored state
            // changed. Example: Ctrl-left down sets it true, a following C press sees Ctrl held
            // and becomes COPY, and Ctrl-left up sets it false.
            if ((reflectIsCtrlPressed == null)
                    && ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT) || (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT))) {
                ctrlKeyPressed = pressed;
            }
        }

        /**
         * isCtrlPressed(KeyEvent) via reflection
         * 
         * @param event
         *            KeyEvent to test for CTRL key
         * @return true if input KeyEvent has a control key is pressed
         */
        public boolean isCtrlPressed(KeyEvent event) {
            // The local variable shadows the field; the field is read only in fallback mode.
            boolean ctrlKeyPressed = false;

            if (reflectIsCtrlPressed == null)
                ctrlKeyPressed = this.ctrlKeyPressed;
            else {
                try {
                    Object retObject = reflectIsCtrlPressed.invoke(event);
                    ctrlKeyPressed = (Boolean) retObject;
                } catch (Exception e) {

                    // silently ignore for now
                    TGVLog.d(debugTag,
                            "KeyEventReflector:::isCtrlPressed, exception");
                    // A failed reflective call counts as Ctrl not held, so the key goes through
                    // the non-Ctrl translation path.
                    ctrlKeyPressed = false; // force default value
                } // catch Exception e
            }

            return ctrlKeyPressed;
        } // isCtrlPressed
    }// KeyEventReflector

    /**
     * Three-state cache for the GPU probe: UNDETECTED until the first probe, then CAPABLE or
     * INCAPABLE for the rest of the process.
     */
    private enum GpuCapability {
        CAPABLE,
        INCAPABLE,
        UNDETECTED
    }

}
