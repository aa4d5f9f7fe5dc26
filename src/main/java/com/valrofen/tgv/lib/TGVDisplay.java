package com.valrofen.tgv.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrofen.tgv.lib.app.TGVApp;
import com.valrofen.tgv.lib.screen.TGVScreen;

/**
 * Class to encapsulate the Display provider aspects of PlLinx. This class
 * coordinates with the native layer to provide the relevant functionality for
 * the provisioning of the display.
 */
public class TGVDisplay extends SurfaceView implements SurfaceHolder.Callback,
        TGVDisplayInterface {
    TGVScreen tgvScreen;

    TGVApp tgvApp;

    private Context context;

    private TGVDisplayListener displayListener;

    private SurfaceHolder holder;

    private boolean screenInitialised;

    private int tgvWidth; // width of the Picsel screen buffer, w/o padding

    private int tgvHeight; // height of the Picsel screen buffer, w/o padding

    private int tgvViewWidth; // width of the Android View

    private int tgvViewHeight; // height of the Android View

    private int tgvOffsetX; // screen x origin

    private int tgvOffsetY; // screen y origin

    private int tgvXPixelPerInch; // horizontal pixels per inch

    private int tgvYPixelPerInch; // vertical pixels per inch

    private int tgvPhysicalWidth; // width of the physical display in pixels

    private int tgvPhysicalHeight; // height of the physical display in pixels

    /**
     * The standard density, used to determine which calculated DPI value to use
     * Note this is the DPI advertised by the Google SDK documentation and may
     * not represent the DPI for your device.
     */
    private static final int STANDARD_DENSITY = 160; // 160DPI is the SDK

    // standard density

    /**
     * The allowed difference (+ or -) between the standard density and the
     * calculated density expressed as a percentage
     */
    private static final int ALLOWED_DENSITY_DIFF = 20; // %age

    /*************************************************************************
     * Methods
     *************************************************************************/

    /**
     * Creates an instance of the display class.
     * 
     * @param context - Android Context
     * @param listener - The listener for Android View events.
     */
    public TGVDisplay(final Context context, TGVDisplayListener listener) {
        super(context);

        this.displayListener = listener;
        this.context = context;

        // Native display setup runs before the holder callback is registered, so no surface event
        // can arrive before it.
        initDisplay();

        tgvScreen = TGVScreen.getInstance();
        tgvApp = TGVApp.getInstance();

        // Register for surface holder callbacks so we know when sizes changed
        holder = this.getHolder();
        // Without this registration, surfaceChanged and surfaceDestroyed never fire, so the buffer
        // is never allocated and onViewReady is never sent.
        holder.addCallback(this);

        // We want to be able to respond to key-presses
        setFocusable(true);

        return;
    }

    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Respond to android View surface changes
     */
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width,
                               int height) {

        // Tell java side and native sides what the view size is
        // (ANDROID SPECIFIC)
        resizeScreenBuffer(width, height, false);

        // Notify the listener the first time the view is ready
        if (!screenInitialised) {
            // The flag is set before the listener is called, so a setPadding made from inside
            // onViewReady already resizes the buffer. It is never cleared, even when the surface
            // is destroyed.
            screenInitialised = true;
            displayListener.onViewReady();
        }

        // Redraw if needed (ANDROID SPECIFIC)
        tgvScreen.redraw();
    }

    /**
     * Respond to android View surface destruction
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

        // ANDROID SPECIFIC
        // pass destroyed state to native side
        resizeScreenBuffer(0, 0, true);
    }

    /**
     * Draw the application canvas onto the supplied Canvas object
     * 
     * @param canvas The destination canvas.
     * @param rec The rectangle to be redrawn.
     */
    protected void doDraw(Canvas canvas, Rect rec) {
        // Only draw when the buffer matches the current view size
        if (tgvViewWidth == this.getWidth() && tgvViewHeight == this.getHeight()
                && tgvScreenBuffer != null && canvas != null) {
            // offset into tgvScreenBuffer for bitmap
            int offset = (rec.left - tgvOffsetX) +
                         (rec.top - tgvOffsetY) * tgvWidth;

            // Buffer rows are tgvWidth pixels long and exclude padding, so the view rectangle is
            // shifted back by the padding to index the buffer. With left padding 10, top padding
            // 20 and tgvWidth 100, a rect at (12,25) starts at offset (12-10)+(25-20)*100 = 502.
            // Nothing is drawn while the stored view size differs from the current one.
            int left = rec.left;
            int top = rec.top;
            int width = rec.right - left;
            int height = rec.bottom - top;

            // Copy the dirty region of the screen buffer onto the canvas
            canvas.drawBitmap(tgvScreenBuffer,
                              offset,
                              tgvWidth,
                              left,
                              top,
                              width,
                              height,
                              false,
                              null);

        }
    }

    /**
     * Determines which of the two pixel width DPI calculations to use. Note that
     * 160 DPI is the standard that the Google SDK mentions, but the calculated
     * DPI from supplied data from the device can be unreliable.
     * 
     * @param displayMetrics The display metrics to be used.
     * @param calculatedDpi DPI calculated from the resolution and physical
     * dimensions of the screen.
     * @return DPI to be used
     */
    private final int closestToTrueDensity(final DisplayMetrics displayMetrics,
                                           final int calculatedDpi) {
        // Density-based DPI; a density of 1.5 gives 1.5 * 160 = 240.
        final float dpi = displayMetrics.density * TGVDisplay.STANDARD_DENSITY;

        int trueDpi = calculatedDpi;

        // A zero or negative reported DPI would divide by zero in the percentage test, so the
        // density-based value is used instead.
        if (trueDpi <= 0) {
            trueDpi = (int) dpi;

        }
        else if (Math.abs(((int) dpi) - trueDpi) * 100 / trueDpi > TGVDisplay.ALLOWED_DENSITY_DIFF) {
            // fall back to standard density
            trueDpi = (int) dpi;

        }

        // The reported value is kept only when within 20% of the density value, measured against
        // the reported value. With 240 derived: 250 gives 10*100/250 = 4% and is kept; 320 gives
        // 80*100/320 = 25% and falls back to 240. Integer division truncates, so 20.9% still
        // passes.
        return trueDpi;
    }

    /**
     * Method to handle resizing of the backing buffer for PlLinx
     * 
     * @param width Width of the view in pixels.
     * @param height Height of the view in pixels.
     * @param surfaceDestroyed Flag true if the surface is destroyed.
     */
    private final void resizeScreenBuffer(int width,
                                          int height,
                                          boolean surfaceDestroyed) {
        TGVLog.d("TGVDisplay", "resizeScreenBuffer:" + width + "," + height
                + "," + surfaceDestroyed);

        // before accessing Picsel code, check we are on correct thread
        tgvApp.enterPicsel();
        if (surfaceDestroyed) {
            // release the buffer
            tgvScreenBuffer = null;

        }
        else {
            // set the screen dpi to match the true screen dpi as we know it
            // 160 DPI is usually used, however if this is incorrect other sizes
            // can be used
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getMetrics(displayMetrics);
            // Each axis is checked separately, so x and y can fall back independently.
            tgvXPixelPerInch = closestToTrueDensity(displayMetrics,
                                                    (int) displayMetrics.xdpi);
            tgvYPixelPerInch = closestToTrueDensity(displayMetrics,
                                                    (int) displayMetrics.ydpi);

            // android view size
            tgvViewWidth = width;
            // doDraw compares these stored sizes with getWidth and getHeight to detect a buffer
            // that lags behind the view.
            tgvViewHeight = height;

            // origin position, x and y from padding
            tgvOffsetX = this.getPaddingLeft();
            tgvOffsetY = this.getPaddingTop();

            // picsel screen buffer size (view size less padding)
            tgvWidth = width - this.getPaddingLeft() - this.getPaddingRight();
            // Padding wider than the view gives a zero or negative size. The check below then
            // keeps the previous buffer, while these sizes still go to tgvScreen.resize.
            tgvHeight = height - this.getPaddingTop() - this.getPaddingBottom();

            // physical size of the device display in pixels
            tgvPhysicalWidth = getResources().getDisplayMetrics().widthPixels;
            tgvPhysicalHeight = getResources().getDisplayMetrics().heightPixels;

            // bounds check on tgvWidth and tgvHeight to prevent negative array
            // sizes for small view sizes
            if (tgvWidth > 0 && tgvHeight > 0) {
                // only need to allocate a new buffer if the area is larger
                // than the previously allocated buffer, otherwise the same
                // buffer is reused
                if (tgvScreenBuffer == null || tgvWidth
                        * tgvHeight > tgvScreenBuffer.length) {
                    // The buffer only grows; a smaller size reuses the larger array. After 200x100
                    // then 100x100, the array stays 20000 long, so its length can exceed tgvWidth
                    // * tgvHeight, and rows are read by the tgvWidth stride.
                    tgvScreenBuffer = new int[tgvWidth * tgvHeight];
                }
            }
        }
        tgvApp.leavePicsel();

        // On destruction the screen keeps its last size; only the buffer is released.
        if (!surfaceDestroyed) {
            // set the screen (i.e. control) size
            tgvScreen.resize(tgvWidth, tgvHeight, 0, 0);
        }
    }

    /**
     * Respond to a change in padding, should we get this update padding values
     * held by PlLinx
     * 
     * @param left The left padding value.
     * @param top The top padding value.
     * @param right The right padding value.
     * @param bottom The bottom padding value.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding is applied to the view even before the first sizing. Once sized, the buffer is
        // recomputed with the new padding at the current view size.
        super.setPadding(left, top, right, bottom);
        // update if initialised
        if (screenInitialised) {
            resizeScreenBuffer(this.getWidth(), this.getHeight(), false);
        }
        return;
    }

    /**
     * Pixel buffer of the screen, shared with native code
     */
    private int[] tgvScreenBuffer;

    /**
     * Returns screen buffer for the JNI to be able to access
     */
    public int[] screenGetBuffer() {
        // Null before the first surface change and after the surface is destroyed.
        return tgvScreenBuffer;
    }

    /**
     * The following get methods are to allow the native layer to extract
     * screen attributes
     */
    @Override
    public int screenGetXdpi() {
        return tgvXPixelPerInch;
    }

    @Override
    public int screenGetYdpi() {
        return tgvYPixelPerInch;
    }

    /**
     * Method to retrieve physical pixel width of device
     */
    public int screenGetPhysicalWidth() {
        return tgvPhysicalWidth;
    }

    @Override
    public int screenGetWidth() {
        return tgvWidth;
    }

    /**
     * Method to retrieve physical pixel height of device
     */
    public int screenGetPhysicalHeight() {
        return tgvPhysicalHeight;
    }

    @Override
    public int screenGetHeight() {
        return tgvHeight;
    }

    /**
     * Set Stereo mode
     */
    public void screenSetStereo(final int enable) {
        // TODO: implement this
        return;
    }

    /**
     * Passes a change of the active rectangle on to the screen
     */
    @Override
    public void screenSetActiveRectangle(int width, int height, int topLeftX,
                                         int topLeftY) {

        tgvScreen.setActiveRectangle(width, height, topLeftX, topLeftY);
    }

    /**
     * Has the screen been initialised, i.e. has the view been sized at least
     * once.
     * 
     * @return Flag indicating if the screen has been initialised.
     */
    public boolean isScreenInitialised() {
        // True from the first surfaceChanged onwards and stays true after surface destruction.
        return screenInitialised;
    }

    /**
     * Method called to initiate the redraw of the plLinx image with the
     * specified coordinates
     * 
     * @param x X coordinate of the rectangle to be redrawn.
     * @param y Y coordinate of the rectangle to be redrawn.
     * @param width Width of the rectangle to be redrawn.
     * @param height Height of the rectangle to be redrawn.
     */
    public void screenUpdate(int x, int y, int width, int height) {
        // The Android Canvas object represents the drawing surface/destination.
        Canvas canvas = null;
        try {
            // Screen coordinates are shifted by the padding into view coordinates; x=5 with left
            // padding 10 becomes view x 15.
            Rect tempRect = new Rect(tgvOffsetX + x, tgvOffsetY + y,
                    tgvOffsetX + x + width, tgvOffsetY + y + height);
            // This must be called in order to lock the surface so we can draw
            // to it.
            canvas = holder.lockCanvas(tempRect);
            // lockCanvas can return null; doDraw skips a null canvas, and unlock is only posted
            // for a canvas that was locked. The locked rectangle may have been widened, so it is
            // limited to the buffer area before drawing.
            if (tempRect.intersect(tgvOffsetX, tgvOffsetY,
                    tgvOffsetX + tgvWidth, tgvOffsetY + tgvHeight)) {
                doDraw(canvas, tempRect);
            }

        }
        finally {
            // Make sure we always unlock regardless of
            // whether an exception is thrown.
            if (canvas != null) holder
                    .unlockCanvasAndPost(canvas);
        }
        return;
    }

    /**
     * Initialise the native methods
     */
    private native void initDisplay();

    @Override
    public void notifyDialogVisible(boolean visible) {
        // currently used with OpenGl only.
    }
}
