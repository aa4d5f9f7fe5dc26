package com.valrofen.tgv.lib;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.valrofen.tgv.lib.screen.TGVScreen;

/**
 * This class implements the display functionality of the TGV framework on top
 * of a GL surface view.
 */
public class TGVGlDisplay extends TGVGLSurfaceView implements TGVDisplayInterface {

    private static final int STANDARD_DENSITY = 160;
    // Allow density/scaling to be adjusted by up to 20%.
    private static final int ALLOWED_DENSITY_DIFF = 20;

    private TGVDisplayListener displayListener;
    TGVScreen tgvScreen;
    private Context context;
    private boolean screenInitialised;
	public boolean dialogVisible;
	
    private int tgvHeight;
    private int tgvWidth;
    private int tgvXPixelPerInch;
    private int tgvYPixelPerInch;

    public TGVGlDisplay(final Context context, final TGVDisplayListener listener) {
        super(context);
        this.displayListener = listener;
        this.context = context;
        initDisplay();
        this.tgvScreen = TGVScreen.getInstance();
        setFocusable(true);
    }

    /**
     * Requests for the TGV framework to do a screen update.
     */
    public void requestRedraw() {
    	tgvScreen.redraw();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format,
            final int width, final int height) {
        // The buffer is resized before onViewReady so that the listener sees valid dimensions.
        // onViewReady fires only on the first surface change.
        resizeScreenBuffer(width, height);
        if (!screenInitialised) {
        	screenInitialised = true;
        	displayListener.onViewReady();
        }
        // call the super class method so it can do its internal stuff
    	super.surfaceChanged(holder, format, width, height);

    	// Send a screen update event after we resize
        requestRedraw();
    }

    /**
     * Utility method to get the closest dpi possible to the true dpi for
     * axis_dpi. i.e. we avoid scaling of DPI by returning the calculated result
     * if it is close to the supplied value.
     * 
     * @param dm
     *            The DisplayMetrics for this display.
     * @param axis_dpi
     *            The DisplayMetrics specified "true" dpi.
     * @return the dpi to use.
     */
    private final int closestToTrueDensity(DisplayMetrics dm, int axis_dpi) {
        // For example, density 1.5 gives 240. An xdpi of 254 differs by 14, and 14*100/254 is 5,
        // which is within 20, so 254 is used. An xdpi of 160 differs by 80, and 80*100/160 is 50,
        // so 240 is used. The division is integer division.
        int result = (int) (STANDARD_DENSITY * dm.density);
        // A missing or zero reported dpi falls back to the density-based value.
        if (axis_dpi <= 0) {
            return result;
        } else {
            // Check if the difference is within the allowed range.
            int difference = Math.abs(result - axis_dpi);
            if (difference * 100 / axis_dpi > ALLOWED_DENSITY_DIFF) {
                // Use calculated dpi as it is not close enough to the reported
                // dpi
                return result;
            } else {
                // Use reported dpi since it is close enough to the calculated
                // density.
                return (int) (axis_dpi);
            }
        }
    }

    private final void resizeScreenBuffer(final int width, final int height) {
    	
        // Calculate the dpi we need to use.
        // Note: density = dpi / 160, and width/height of the screen is measured in pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        tgvXPixelPerInch = closestToTrueDensity(metrics, (int)metrics.xdpi);
        tgvYPixelPerInch = closestToTrueDensity(metrics, (int)metrics.ydpi);

        // The usable screen size excludes the padding.
        tgvWidth = width - getPaddingLeft() - getPaddingRight();
        tgvHeight = height - getPaddingTop() - getPaddingBottom();
        
		// The usable area always starts at 0,0 and has the padding removed.
		tgvScreen.resize(tgvWidth, tgvHeight, 0, 0);
    }

    /**
     * Before the first surface change the view has no size yet. surfaceChanged then applies the
     * padding itself.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
    	// handle the padding
    	super.setPadding(left, top, right, bottom);
    	// resize, but only after we've been intially loaded
    	if (screenInitialised)
    		resizeScreenBuffer(getWidth(), getHeight());
    }

    /**
     * Always null. This display draws through GL, not a pixel buffer.
     */
    public int[] screenGetBuffer() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int screenGetXdpi() {
        return tgvXPixelPerInch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int screenGetYdpi() {
        return tgvYPixelPerInch;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int screenGetWidth() {
        return tgvWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int screenGetHeight() {
        return tgvHeight;
    }
    
    public int screenGetPhysicalWidth() {
		return this.getResources().getDisplayMetrics().widthPixels;
	}
  
    public int screenGetPhysicalHeight() {
		return this.getResources().getDisplayMetrics().heightPixels;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void screenSetActiveRectangle(int width, int height, int x1, int y1) {
    	tgvScreen.setActiveRectangle(width, height, x1, y1);
    }

    
    public boolean isScreenInitialised() {
    	return screenInitialised;
    }
        
	/**
	 * Empty, because the GL view redraws continuously.
	 */
	public void screenUpdate(int x, int y, int width, int height) {
		// not required for android, screen updates all the time.
	}

	public void screenSetStereo(int flags) {
    }
	
	/**
	 * Native method to Initialise the screen and frame rate.
	 */
	private native void initDisplay();

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDialogVisible(final boolean isVisible) {
        dialogVisible = isVisible;
    }

	
}
