package com.valrofen.tgv.lib.screen;

import android.os.Handler;
import android.os.Looper;

import com.valrofen.tgv.lib.TGVCommandResult;
import com.valrofen.tgv.lib.TGVInstanceManager;
import com.valrofen.tgv.lib.TGVRuntimeException;

import java.util.EventObject;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * The class <code>TGVScreen</code> represents the screen of the client WebView. This service class provides common
 * functions to manage the screen of the WebView.
 */
public final class TGVScreen {
    /** The screen singleton instance manager. */
    private static TGVInstanceManager<TGVScreen> instanceManager = new TGVInstanceManager<TGVScreen>();
    /** The screen event listeners. */
    private Set<TGVScreenEventListener> screenEventListeners = null;
    /** The message queue used to execute listeners' methods on the main thread. */
    private Handler msgQueue;

    /**
     * Instantiates a new screen.
     */
    private TGVScreen() {
        // initScreen runs before msgQueue and screenEventListeners are assigned, so any fire
        // method reached during it would find both still null. Keep this order in mind when moving
        // these lines.
        initScreen();
        // The handler is bound to the main looper, so listener callbacks always run on the main
        // thread, whatever thread fires the event.
        msgQueue = new Handler(Looper.getMainLooper());
        // A CopyOnWriteArraySet ignores a listener added twice and can be iterated while listeners change.
        screenEventListeners = new CopyOnWriteArraySet<TGVScreenEventListener>();
    }

    /**
     * Gets the singleton instance of this class.
     * 
     * @return The instance
     * @throws TGVRuntimeException
     *             the TGV runtime exception
     */
    public synchronized static TGVScreen getInstance() throws TGVRuntimeException {
        // Synchronized so that two threads cannot both see no instance and each build a screen.
        TGVScreen instance = instanceManager.getInstance();

        // When the manager holds no instance, a new screen is built, which also runs the native
        // initialisation, and then registered.
        if (instance == null) {
            instance = new TGVScreen();
            instanceManager.putInstance(instance);
        }
        return instance;
    }

    /**
     * Remove the singleton instance (if any) of this class.
     */
    private synchronized static void removeInstance() {
        instanceManager.removeInstance();
    }

    /**
     * Add the specified screen event listener to receive the event, if it has not been registered already.
     * 
     * @param listener
     *            the screen event listener
     * @return true if the listeners collection changed as a result of the call
     */
    public boolean addScreenEventListener(TGVScreenEventListener listener) {
        // Returns false for a listener that is already registered; that listener is still notified
        // only once per event.
        return screenEventListeners.add(listener);
    }

    /**
     * Remove the specified screen event listener so that it no longer receives events.
     * <p>
     * This method performs no function, nor does it throw an exception, if the listener specified by the argument was
     * not previously added to this component.
     * 
     * @param listener
     *            the screen event listener
     * @return true if the listeners collection changed as a result of the call
     */
    public boolean removeScreenEventListener(TGVScreenEventListener listener) {
        return screenEventListeners.remove(listener);
    }

    /**
     * Get the size of screen capture for specific screen format of the WebView client component.
     * 
     * @param formatType
     *            the type of format to be captured for screen
     * 
     * @return screen capture size corresponding to the format type
     * @throws NullPointerException
     *             if formatType parameter is null
     */
    public int getScreenFormatSize(TGVScreenFormatType formatType) {
        // A null formatType throws NullPointerException before native code is reached. Use the
        // returned size to allocate the buffer passed to capture for the same format.
        return nativeGetScreenFormatSize(formatType.toInt());
    }

    /**
     * Rotate the WebView client component in the specified direction.
     * 
     * @param rotationType
     *            the direction to rotate
     * @return {@link TGVCommandResult#COMMAND_QUEUED} if command was sent to native layer successfully;
     *         {@link TGVCommandResult#COMMAND_FAILED} otherwise
     * @throws NullPointerException
     *             if rotationType parameter is null
     */
    public TGVCommandResult rotate(TGVScreenRotationType rotationType) {
        int code = rotationType.toInt();
        // Only a native return of 1 counts as queued; every other value, including 0 and
        // negatives, is reported as failed. Queued means accepted for processing, not finished.
        return (nativeRotate(code) == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Resize the WebView client component.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     * @param topLeftX
     *            the x coordinate of top left corner
     * @param topLeftY
     *            the y coordinate of top left corner
     * @return {@link TGVCommandResult#COMMAND_QUEUED} if command was sent to native layer successfully;
     *         {@link TGVCommandResult#COMMAND_FAILED} otherwise
     */
    public TGVCommandResult resize(int width, int height, int topLeftX, int topLeftY) {
        // Width, height and corner are passed through without any check here. The same rule
        // applies: 1 means queued.
        return (nativeResize(width, height, topLeftX, topLeftY) == 1) ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Resize and rotate the WebView client component in the specified direction.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     * @param xTopLeft
     *            the x coordinate of top left corner
     * @param yTopLeft
     *            the y coordinate of top left corner
     * @param rotationType
     *            the direction to rotate
     * @return {@link TGVCommandResult#COMMAND_QUEUED} if command was sent to native layer successfully;
     *         {@link TGVCommandResult#COMMAND_FAILED} otherwise
     * @see #resize(int, int, int, int)
     * @see #rotate(TGVScreenRotationType)
     * @throws NullPointerException
     *             if rotationType parameter is null
     */
    public TGVCommandResult resizeRotate(int width, int height, int xTopLeft, int yTopLeft,
            TGVScreenRotationType rotationType) {
        // The rotation code is read first, so a null rotationType throws before anything reaches
        // the native layer.
        int code = rotationType.toInt();
        return (nativeResizeRotate(width, height, xTopLeft, yTopLeft, code) == 1) ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Request the WebView client to redraw its content.
     */
    public void redraw() {
        nativeRedraw();
    }

    /**
     * Captures the screen of the browser into a image of the specified format type.
     * 
     * @param dest
     *            the destination buffer to capture data into
     * @param formatType
     *            type of format to be captured for screen
     * @return {@link TGVCommandResult#COMMAND_QUEUED} if command was sent to native layer successfully;
     *         {@link TGVCommandResult#COMMAND_FAILED} otherwise
     * @throws NullPointerException
     *             if dest or formatType parameters are null
     * @see #getScreenFormatSize(TGVScreenFormatType formatType)
     */
    public TGVCommandResult capture(byte[] dest, TGVScreenFormatType formatType) {
        int code = formatType.toInt();
        // dest.length is passed so the native side knows the buffer size. A null dest throws
        // NullPointerException here. Size the buffer with getScreenFormatSize for the same format.
        return (nativeCapture(dest, dest.length, code) == 1) ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Physically rotate this WebView client in the specified direction.
     * 
     * @param rotationType
     *            the direction to rotate
     * @return {@link TGVCommandResult#COMMAND_QUEUED} if command was sent to native layer successfully;
     *         {@link TGVCommandResult#COMMAND_FAILED} otherwise
     * @throws NullPointerException
     *             if rotationType parameter is null
     */
    public TGVCommandResult physicalRotation(TGVScreenRotationType rotationType) {
        int code = rotationType.toInt();
        // The same rule as rotate applies: only a native return of 1 is reported as queued.
        return (nativePhysicalRotation(code) == 1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
    }

    /**
     * Set the active rectangle within the BROWSER WebView screen.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     * @param xTopLeft
     *            the x coordinate of top left corner
     * @param yTopLeft
     *            the y coordinate of top left corner
     * @return {@link TGVCommandResult#COMMAND_QUEUED} if command was sent to native layer successfully;
     *         {@link TGVCommandResult#COMMAND_FAILED} otherwise
     * @see #resize(int, int, int, int)
     */
    public TGVCommandResult setActiveRectangle(int width, int height, int xTopLeft, int yTopLeft) {
        // Arguments are not validated here; only a native return of 1 is reported as queued.
        return (nativeSetActiveRectangle(width, height, xTopLeft, yTopLeft) == 1) ? TGVCommandResult.COMMAND_QUEUED
                : TGVCommandResult.COMMAND_FAILED;
    }

    /*
     * Internal package event firing methods.
     */

    /**
     * Fire an event indicating a rotation or a resize of the WebView component has occurred.
     * 
     * @param topLeftX
     *            the x coordinate of the top left corner
     * @param topLeftY
     *            the y coordinate of the top left corner
     * @param width
     *            the width of the rotated or resized WebView
     * @param height
     *            the height of the rotated or resized WebView
     * @param rotationTypeCode
     *            the rotation code of the rotation type
     * @param result
     *            the result of the resize
     */
    void fireScreenResizedEvent(int topLeftX, int topLeftY, int width, int height, int rotationTypeCode, boolean result) {
        // With no listeners the code is never looked up, so an unknown rotation code goes
        // unnoticed. With listeners, it throws IllegalArgumentException to whoever fired the
        // event.
        if (!screenEventListeners.isEmpty()) {
            TGVScreenRotationType rotationType = TGVScreenRotationTypeMap.getInstance().get(rotationTypeCode);

            if (rotationType == null) {
                throw new IllegalArgumentException("Unknown TGVScreenRotationType code: " + rotationTypeCode);
            }
            // The result flag is passed through as given, so listeners receive whatever outcome
            // was reported, not only successes.
            TGVScreenResizedEvent screenEvent = new TGVScreenResizedEvent(this, topLeftX, topLeftY, width, height,
                    rotationType, result);
            notifyScreenEvent(screenEvent);
        }
    }

    /**
     * Fire event indicating the layout of the WebView client component has completed.
     */
    void fireLayoutCompleteEvent() {
        if (!screenEventListeners.isEmpty()) {
            // Posted directly rather than through notifyScreenEvent, because there is no event
            // object to carry. The try covers only posting; the listener runs later on the main
            // thread, outside this block.
            for (final TGVScreenEventListener listener : screenEventListeners) {
                try {
                    msgQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLayoutComplete();
                        }
                    });
                } catch (RuntimeException ex) {
                    // failures of a single listener are ignored
                }
            }
        }
    }

    /**
     * Fire event indicating that the contents of the destinations buffer has been written with captured screen image.
     * 
     * @param bytesWritten
     *            the number of bytes written to the destination buffer
     * @param width
     *            the width of the screen buffer (image)
     * @param height
     *            the height of the screen buffer (image)
     * @param dest
     *            the destination buffer to which the contents have been captured and written to
     */
    void fireScreenCaptureCompleteEvent(int bytesWritten, int width, int height, byte[] dest) {
        // dest is passed on as is, not copied, so listeners see the same array the event was fired
        // with.
        if (!screenEventListeners.isEmpty()) {
            TGVScreenCaptureEvent screenEvent = new TGVScreenCaptureEvent(this, bytesWritten, width, height, dest);
            notifyScreenEvent(screenEvent);
        }
    }

    /**
     * Fire package event indicating a page change has occurred.
     * 
     * @param changeTypeCode
     *            code of the type of page change
     * @param page
     *            the page number
     */
    void firePageChangeEvent(int changeTypeCode, int page) {
        if (!screenEventListeners.isEmpty()) {
            // As with resize, unknown change codes throw only when someone is listening; otherwise
            // they are ignored.
            TGVScreenPageChangeType pageChangeType = TGVScreenPageChangeTypeMap.getInstance().get(changeTypeCode);

            if (pageChangeType == null) {
                throw new IllegalArgumentException("Unknown TGVScreenPageChangeType code: " + changeTypeCode);
            }
            TGVScreenPageChangeEvent screenEvent = new TGVScreenPageChangeEvent(this, pageChangeType, page);
            notifyScreenEvent(screenEvent);
        }
    }

    /**
     * Notify all screen event listeners of the specified event object.
     * 
     * @param eventObj
     *            screen event object to notify event with
     */
    private void notifyScreenEvent(EventObject eventObj) {
        // Iteration follows the order listeners were added. The catch
        // covers only queuing; listener code runs later on the main thread.
        for (TGVScreenEventListener currentListener : screenEventListeners) {
            try {
                notifyScreenEvent(eventObj, currentListener);
            } catch (RuntimeException ex) {
                // failures of a single listener are ignored
            }
        }
    }

    /**
     * Notify the specified screen event listener of the specified event object.
     * <p>
     * The specified event is sent to the event queue to ensure dispatched events occur on the main thread.
     * 
     * @param eventObj
     *            screen event object to deliver
     * @param listener
     *            the event listener to notify
     */
    private void notifyScreenEvent(final EventObject eventObj, final TGVScreenEventListener listener) {
        // queue event to execute listener callback on main thread
        msgQueue.post(new Runnable() {
            @Override
            public void run() {
                // Events of any other type are dropped without notice. Tasks posted to one handler
                // run in posting order, so a listener sees events in the order they were fired
                // from a single thread.
                if (eventObj instanceof TGVScreenResizedEvent) {
                    listener.onResized((TGVScreenResizedEvent) eventObj);
                } else if (eventObj instanceof TGVScreenCaptureEvent) {
                    listener.onCaptureComplete((TGVScreenCaptureEvent) eventObj);
                } else if (eventObj instanceof TGVScreenPageChangeEvent) {
                    listener.onPageChange((TGVScreenPageChangeEvent) eventObj);
                }
            }
        });
    }

    /*
     * Native methods.
     */

    /**
     * Initialize this class.
     */
    private native void initScreen();

    /**
     * Gets the screen format size.
     * 
     * @param code
     *            the {@code TGVScreenFormatType} format code
     * @return the screen capture size for the format
     */
    private native int nativeGetScreenFormatSize(int code);

    /**
     * Native implementation of rotating the WebView client component.
     * 
     * @param code
     *            the {@code TGVScreenRotationType} rotation code
     * @return {@code 1} if the rotation request was queued
     */
    private native int nativeRotate(int code);

    /**
     * Native implementation of resizing the WebView client component.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     * @param topLeftX
     *            the x coordinate of top left corner
     * @param topLeftY
     *            the y coordinate of top left corner
     * @return {@code 1} if the resize request was queued
     */
    private native int nativeResize(int width, int height, int topLeftX, int topLeftY);

    /**
     * Native implementation of resizing the WebView client component in a specified direction.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     * @param topLeftX
     *            the x coordinate of top left corner
     * @param topLeftY
     *            the y coordinate of top left corner
     * @param code
     *            the {@code TGVScreenRotationType} rotation code
     * @return {@code 1} if the request was queued
     */
    private native int nativeResizeRotate(int width, int height, int topLeftX, int topLeftY, int code);

    /**
     * Native implementation of requesting the WebView client to redraw its content.
     */
    private native void nativeRedraw();

    /**
     * Native implementation of capturing the screen of the browser into a image of the specified format type.
     * 
     * @param data
     *            the destination buffer
     * @param len
     *            the length of the destination buffer
     * @param code
     *            the {@code TGVScreenFormatType} format code
     * @return {@code 1} if the capture request was queued
     */
    private native int nativeCapture(byte[] data, int len, int code);

    /**
     * Native implementation of physically rotating this WebView client.
     * 
     * @param code
     *            the {@code TGVScreenRotationType} rotation code
     * @return {@code 1} if the physical rotation request was queued
     */
    private native int nativePhysicalRotation(int code);

    /**
     * Native implementation of setting the active rectangle within the BROWSER WebView screen.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     * @param topLeftX
     *            the x coordinate of top left corner
     * @param topLeftY
     *            the y coordinate of top left corner
     * @return {@code 1} if the request was queued
     */
    private native int nativeSetActiveRectangle(int width, int height, int topLeftX, int topLeftY);
}
