/*
 * Shows an image named by a path string, taken from an application raw resource, a file under the
 * store data directory's "/resources" folder, or an http/https URL. setImageSource stores the path
 * and calls loadImage, which picks the source and sets the bitmap. Remote paths start a download
 * through the FlexibleImageOnlineSource singleton, which reports back through onImageAvailable or
 * onImageLoadingError. Paths holding ${...} placeholders whose names do not start with "cgo." are
 * not loaded. Drawn text bitmaps stand in while fetching and after a failure, and an optional
 * callback is told the remote outcome.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.flexibleimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class FlexibleImageView extends ImageView implements FlexibleImageOnlineSource.FlexibleImageOnlineSourceNotificationHandler {

	private String _imagePath;
	private Bitmap _loadingImageText;
	private Bitmap _errorLoadingImageText;
	/**
	 * True from the start of a download until either notification arrives, and read by
	 * reloadImage.
	 */
	private boolean _stillLoading;
	private boolean _hasRemoteSource;
	private OnRemoteImageLoadedCallback _handler;
	private boolean _cacheImage = false;
	private boolean _allowBindingToPageVariablesAndParameters = true;
	
	/**
	 * Called only for remote images: on a cache hit, a downloaded bitmap, a null bitmap or a
	 * loading error.
	 */
	public static interface OnRemoteImageLoadedCallback {
		
		void imageLoadedSuccesfully();
		void imageLoadingFailed();
	}
	
	public FlexibleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parseCustomProperties(context,attrs);
	}
	
	public FlexibleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseCustomProperties(context,attrs);
	}
	
	public FlexibleImageView(Context context) {
		super(context);
	}
	
	/**
	 * Passes the caching flag in code, where the XML constructors read it from the cacheImage
	 * attribute instead; the Context-only constructor leaves it false.
	 */
	public FlexibleImageView(Context context, boolean cacheImage) {
		super(context);
		_cacheImage = cacheImage;
	}
	
	private void parseCustomProperties(Context context, AttributeSet attrs) {
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlexibleImageView);
		
		_cacheImage =  typedArray.getBoolean(R.styleable.FlexibleImageView_cacheImage, false);
		
		typedArray.recycle();
	}
	
	public void setImageSource(String imagePath) {
		
		_imagePath = imagePath;
		
		loadImage();
	}
	
	public String getImageSource() {
	    				
		return _imagePath;
	}
	
	public void reloadImage(){
		
		// Skips the reload while a download is pending, so the same view never starts a second
		// request before the first reports back.
		if (!_stillLoading) {
			loadImage();
		}
	}
	private void loadImage() {
		
		if (_imagePath != null) {
			//check if image path has unresolved, page variables or page parameters
			//images should not try to load unresolved, page variables or page parameters
			
			
			boolean imagePathIsValid = true;
			
			
			// With binding disallowed, a path such as "/a/${cgo.x}.png" stays valid but
			// "/a/${p}.png" does not, and nothing is loaded for it.
			if (_allowBindingToPageVariablesAndParameters == false) {
				
				if (StringUtils.contains(_imagePath, "${")) {
					
					//check if contained unresolved, page variables or page parameters are reserved application's 
					//variables / parameters - these are ok to exist in the image's path
					String[] unresolvedItems = StringUtils.substringsBetween(_imagePath, "${", "}");
					
					for (String item : unresolvedItems) {
						
						if (StringUtils.startsWith(item, "cgo.")== false) {
							imagePathIsValid = false;
							break;
						}
					}
				}
			}
		
			if (imagePathIsValid) {
	            // Matches the scheme anywhere in the string, not only as a prefix.
	            if (!_imagePath.contains("http://") && !_imagePath.contains("https://")) {
	            	
	            	//local image that could be an application's resource or a data store resource
	            	
	            	if (isApplicationResource(_imagePath)) {
	            		
	    				Bitmap decodedimage = getApplicationResource(_imagePath);
	    				setImageBitmap(decodedimage);
	            	}
	            	else {
	            		
	            		// Joined without an added separator, so "/logo.png" becomes "<store
	            		// dir>/resources/logo.png"; the path has to begin with a slash.
	            		String loadPath = FileSystemLocations.getStoreDataDirPath() + "/resources" + _imagePath;
	            		// Local files go through the cache whatever _cacheImage says; getImage
	            		// checks memory first, then a file named by the hash of this path.
	            		Bitmap decodedimage = ImageCache.getInstance().getImage(loadPath);
	            		
	            		if (decodedimage == null) {
		            		decodedimage = BitmapFactory.decodeFile(loadPath);
		            		// A failed decode gives null, which the cache does not keep, so a later
		            		// load reads the file again.
		            		ImageCache.getInstance().addImage(loadPath, decodedimage);
	            		}
	            		
	            		setImageBitmap(decodedimage);
	            	}
	            }
	            else {
	            	//remote source
	            	_hasRemoteSource = true;
	            	
	            	Bitmap decodedimage = null;
	            	
	            	// Without caching, every load of a remote path downloads again.
	            	if (_cacheImage) {
		            	decodedimage = ImageCache.getInstance().getImage(_imagePath);
	            	}
	            	// A cache hit reports success at once and leaves _stillLoading unchanged.
	            	if( decodedimage != null){
	            		setImageBitmap(decodedimage);
	            		if (_handler != null) {
	            			_handler.imageLoadedSuccesfully();
	            		}
	            	}
	            	else {
	            		
	            		//check if image path has unresolved page variables or page parameters
						//if are enterprise client variables, it is ok to download the image
		            	boolean allVariabelsAreResolved = true;
						// This check runs whatever the binding flag says; if it fails, the view
						// keeps its current image and the handler hears nothing.
						if (StringUtils.contains(_imagePath, "${")) {
							
							//check if contained unresolved, page variables or page parameters are reserved application's 
							//variables / parameters - these are ok to exist in the image's path
							String[] unresolvedItems = StringUtils.substringsBetween(_imagePath, "${", "}");
							
							for (String item : unresolvedItems) {
								
								if (StringUtils.startsWith(item, "cgo.")== false) {
									allVariabelsAreResolved = false;
									break;
								}
							}
						}
						
						if (allVariabelsAreResolved) {
							//load image from online source
		            		setImageLoadingText();
		            		// Set only when a download actually starts.
		            		_stillLoading = true;
		            		// Passing this makes the view the target of whichever notification the
		            		// download ends with.
		            		FlexibleImageOnlineSource.getInstance().downloadImage(_imagePath, this);
						}
	            	}
	            }
			}
		}
	}
	
	private boolean isApplicationResource(String imagePath) {
		
		return RawResourcesReader.referesToRawResource(imagePath);
	}
	
	private Bitmap getApplicationResource(String imagePath) {
		
		String type = RawResourcesReader.getTypeFromResourceReference(imagePath);
		String name = RawResourcesReader.getBaseNameFromResourceReference(imagePath);
		
		int resourceId = RawResourcesReader.getIdForResource(getContext(), type, name);
		
		return RawResourcesReader.readAsDrawable(getContext(),resourceId);
	}
	
	public void setOnRemoteImageLoaded(OnRemoteImageLoadedCallback handler){
		_handler = handler;
	}
	
	private void setImageLoadingText() {
		
		if (_loadingImageText == null) {
	    	
	    	// Built once and reused: screen width by 100 pixels. The text starts at width/2 minus
	    	// half its measured width, so a 1080-pixel screen and 240-pixel text give x = 420; y =
	    	// 50 is the baseline, so the text sits just above the middle.
	    	_loadingImageText = Bitmap.createBitmap(DeviceProperties.getScreenWidth(), 100, Bitmap.Config.ARGB_8888);

	    	Canvas canvas = new Canvas(_loadingImageText);
	    	
	    	Paint paint = new Paint();
	    	paint.setColor(Color.WHITE);
	    	paint.setTextSize(30);
	    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    	
	    	String loadingText = "Fetching image ...";
	    	
	    	float loadingTextSizeInPixels = paint.measureText(loadingText);
	    	
	    	canvas.drawText(loadingText, (_loadingImageText.getWidth() / 2) - (loadingTextSizeInPixels / 2), _loadingImageText.getHeight() / 2, paint);
	    }
		
		this.setImageBitmap(_loadingImageText);
	}
	
	private void setImageErrorLoadingText() {
		
		if (_errorLoadingImageText == null) {
	    	
			// Same layout as the loading bitmap, also created lazily and kept until
			// cleanUpIfPossible.
			_errorLoadingImageText = Bitmap.createBitmap(DeviceProperties.getScreenWidth(), 100, Bitmap.Config.ARGB_8888);

	    	Canvas canvas = new Canvas(_errorLoadingImageText);
	    	
	    	Paint paint = new Paint();
	    	paint.setColor(Color.WHITE);
	    	paint.setTextSize(30);
	    	paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    	
	    	String loadingText = "Image not loaded.";
	    	
	    	float loadingTextSizeInPixels = paint.measureText(loadingText);
	    	
	    	canvas.drawText(loadingText, (_errorLoadingImageText.getWidth() / 2) - (loadingTextSizeInPixels / 2), _errorLoadingImageText.getHeight() / 2, paint);
	    }
		
		this.setImageBitmap(_errorLoadingImageText);
	}
	
	@Override
	public void onImageAvailable(Bitmap image) {
		
		// Cleared first so reloadImage can start a new load even if a callback below throws.
		_stillLoading = false;
		
		// A null bitmap shows the error placeholder and reports the failure.
		if (image == null) {
			setImageErrorLoadingText();
			if (_handler != null) {
				_handler.imageLoadingFailed();
			}
		}
		else {

			this.setImageBitmap(image);
			
			// Stores the bitmap in memory and, if no file exists yet, as a PNG on disk with a
			// timestamp for expiry.
			if (_cacheImage) {
				ImageCache.getInstance().addImageFromRemoteSource(_imagePath, image);
			}
			
			if (_handler != null) {
				_handler.imageLoadedSuccesfully();
			}
		}
	}
	
	@Override
	public void onImageLoadingError() {
		
		_stillLoading = false;
		
		setImageErrorLoadingText();
		
		if (_handler != null) {
			_handler.imageLoadingFailed();
		}
	}

	public boolean hasRemoteSource(){
		return this._hasRemoteSource;
	}
	
	/**
	 * The placeholder bitmaps are redrawn on their next use; a download still pending updates the
	 * view but reaches no handler.
	 */
	public void cleanUpIfPossible(){
		_loadingImageText = null;
		_errorLoadingImageText = null;
		_handler = null;
	}
}
