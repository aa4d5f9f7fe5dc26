package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.webkit.MimeTypeMap;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;

// Provides access to resources ( images /videos / audio etc ) for native pages.
// These images are read once and are then cached on storage and if they are needed again they can be loaded faster
public class NativePagesResourceProvider 
{
	/**
	 * Returns the path of the cached PNG for this resource at this width, writing the file first
	 * if it is not there yet.
	 */
	public static String getResizedResourceImagePath(Context context, int resourceId, int desiredWidthInPixels)
	{
		String imagePath = String.format("%s/%x-%d.png", FileSystemLocations.getStoreDataDirPath() + "/native_resources", resourceId, desiredWidthInPixels);

		File resizedImageFilename = new File(imagePath);
		// The bitmap from getResizedResource is discarded, since only its writing of the cache
		// file is wanted. The path is returned whether or not that write succeeded, so callers
		// cannot assume the file exists.
		if(!resizedImageFilename.exists())
		{
				// Creates the cached image file
				getResizedResource(context, resourceId, desiredWidthInPixels);
		}
		return imagePath;
	}
	
	// Returns the resource resized to the given width in pixels
	public static Bitmap getResizedResource(Context context, int resourceId, int desiredWidthInPixels)
	{
		return resizeResource(context, resourceId, desiredWidthInPixels);
	}
	
	// Returns a resized resource based on a percentage of the device screen width.
	public static Bitmap getResizedResource(Context context, int resourceId, float widthScreenPercentage)
	{
		// The screen width is held as a string, and a non-numeric value throws
		// NumberFormatException here. The percentage is on a 0 to 100 scale and the result is
		// truncated: 1080 px at 12.5 gives 135.
		int deviceScreenWidth = Integer.parseInt(SessionData.getInstance().getDeviceScreenWidthForServer());
		int requiredImageWidth = (int)((deviceScreenWidth * widthScreenPercentage) /  100.0f);

		return resizeResource(context, resourceId, requiredImageWidth);
	}
	
	/**
	 * Returns the resource scaled to the given width, with the height following the aspect ratio.
	 * The first call for a resource and width decodes the resource and writes a PNG to the cache
	 * folder. Later calls decode that file instead.
	 */
	private static Bitmap resizeResource(Context context, int resourceId, int desiredWidthInPixels)
	{
		try
		{
			// The cache file name is the resource id in hex and the target width in decimal. For
			// example, id 0x7f020045 at width 120 gives native_resources/7f020045-120.png.
			// getResizedResourceImagePath builds the same name, so the two formats must change
			// together or that method will never find the file written here.
			String imagePath = String.format("%s/%x-%d.png", FileSystemLocations.getStoreDataDirPath() + "/native_resources", resourceId, desiredWidthInPixels);

			// Check if the folder for the cached images exists
			File nativeResourceFolder = new File(FileSystemLocations.getStoreDataDirPath() + "/native_resources");
			// mkdir creates only the last directory level, so the store data directory must
			// already exist. If the folder cannot be made, the writes below end in the
			// FileNotFoundException branch and an in-memory bitmap is returned.
			if(!nativeResourceFolder.exists())
				nativeResourceFolder.mkdir();
			
			File resizedImageFilename = new File(imagePath);
			Bitmap resourceBitmap = null;
			// Check if the image exists
			if(resizedImageFilename.exists())
			{
				// Yes. Just load from storage
				resourceBitmap = BitmapFactory.decodeFile(imagePath);
			}
			else
			{
				// First load an image at the original size ( for the device ) so that we can calculate the width/height of the original image
				Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
				
				// Get the original image dimensions
				int originalImageWidth = tempBitmap.getWidth();
				int originalImageHeight = tempBitmap.getHeight();
				
				// If the image *width* is equal to the resized width we want, then it is OK to simply save the image as-is at the cache folder
				if(originalImageWidth != desiredWidthInPixels)
				{
					// Calculate how much we are going to scale the image	
					float scaleWidth = ((float) desiredWidthInPixels) / originalImageWidth;
			    	// The height uses the width factor so proportions hold: a 96x64 image at width
			    	// 48 scales by 0.5 to 48x32.
			    	float scaleHeight = scaleWidth;// Keep the aspect ratio the same
			    	
			    	 // Create a matrix for the manipulation
			        Matrix matrix = new Matrix();
			        // Resize the bitmap
			        matrix.postScale(scaleWidth, scaleHeight);
			        
			        // Create a resized version of the bitmap that we just loaded
			        Bitmap resizedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, originalImageWidth, originalImageHeight, matrix, true);
			        if(resizedBitmap == null)
			        	resourceBitmap = resizedBitmap;
			        else
			        {
			        	// Fall back to the resized image in memory if saving fails
			        	resourceBitmap = resizedBitmap;
			        	// Save the resized bitmap in the cache folder
			        	try 
			        	{
			                OutputStream fOut = new FileOutputStream(resizedImageFilename);
			                try {
			                    // PNG is lossless, so compress ignores the quality value 100.
			                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			                    fOut.flush();
			                } finally {
			                    fOut.close();
			                }
			                
			                // Load this image from storage
			                resourceBitmap = BitmapFactory.decodeFile(imagePath);
	
		            	} catch (FileNotFoundException e) { 
		            	} catch (IOException e) 
		            	{ 
		            		resizedImageFilename.delete();
		            	}
			        }
				}
				else
				{
					// Store the original image in the cache storage paths so that next time it will come from the device
	            	try 
		        	{
		                // Caching the original as well means the next call takes the exists branch
		                // above and skips decoding the resource.
		                OutputStream fOut = new FileOutputStream(resizedImageFilename);
		                try {
		                    tempBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		                    fOut.flush();
		                } finally {
		                    fOut.close();
		                }
	
	            	} catch (FileNotFoundException e) { 
	            	} catch (IOException e) 
	            	{ 
	            		resizedImageFilename.delete();
	            	}
	            	
	            	// Return the images as-is since their size is OK for our usage
	            	resourceBitmap = tempBitmap;
				}
			}
			
			return resourceBitmap;
		}
		catch(OutOfMemoryError ooe)
		{
			// Only OutOfMemoryError is caught, and it yields null, so callers must handle a null
			// bitmap. Other runtime exceptions propagate.
			ooe.printStackTrace();
			try
			{
				return null;				
			}
			catch(OutOfMemoryError sndooe)
			{
				sndooe.printStackTrace();
				return null;
			}
		}
	}
	
	// Returns a bitmap with an icon that represents the type of the file for the file passed to this method.
	static public Bitmap getIconForFileType(Context context, String fileName, float resizeToPercentage)
	{
		// Lower-casing first makes names such as .PDF and .pdf map alike.
		String mimeType = getMimeType(StringUtils.lowerCase(fileName));
		Bitmap typeIcon = null;



		// getMimeType returns application/octet-stream for a missing or unknown extension, so this
		// is the usual generic case. The final else covers known types without a dedicated icon.
		// The checks run in order and the first match wins.
		if(StringUtils.equalsIgnoreCase(mimeType, "application/octet-stream"))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_generic_primary_48dp, resizeToPercentage);
		}
		else if(isWordDocument(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_doc_primary_48dp, resizeToPercentage);
		}
		else if(isExcelDocument(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_xls_primary_48dp, resizeToPercentage);
		}
		else if(isPowerpointDocument(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_ppt_primary_48dp, resizeToPercentage);
		}
		else if(isAdobePDFDocument(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_pdf_primary_48dp, resizeToPercentage);
		}
		else if(isAudioFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_music_primary_48dp, resizeToPercentage);
		}
		else if(isImageFile(mimeType) && !isPngFile(mimeType) && !isJPEGFile(mimeType) && !isGIFFile(mimeType) && !isTIFFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_image_primary_48dp, resizeToPercentage);
		}
		else if(isVideoFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_video_primary_48dp, resizeToPercentage);
		}
		else if(isTextFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_txt_primary_48dp, resizeToPercentage);
		}
		else if(isArchiveFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_zip_primary_48dp, resizeToPercentage);
		}
		else if(isPngFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_png_primary_48dp, resizeToPercentage);
		}
		else if(isJPEGFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_jpg_primary_48dp, resizeToPercentage);
		}
		else if(isGIFFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_gif_primary_48dp, resizeToPercentage);
		}
		else if(isTIFFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_tif_primary_48dp, resizeToPercentage);
		}
		else
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_generic_primary_48dp, resizeToPercentage);

		return typeIcon;
	}

	/**
	 * Same mapping as getIconForFileType but with the secondary 24dp icons. The octet-stream and
	 * fallback cases still use the primary 48dp generic icon.
	 */
	static public Bitmap getIconForFileTypeAttachment(Context context, String fileName, float resizeToPercentage)
	{
		String mimeType = getMimeType(StringUtils.lowerCase(fileName));
		Bitmap typeIcon = null;



		if(StringUtils.equalsIgnoreCase(mimeType, "application/octet-stream"))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_generic_primary_48dp, resizeToPercentage);
		}
		else if(isWordDocument(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_doc_secondary_24dp, resizeToPercentage);
		}
		else if(isExcelDocument(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_xls_secondary_24dp, resizeToPercentage);
		}
		else if(isPowerpointDocument(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_ppt_secondary_24dp, resizeToPercentage);
		}
		else if(isAdobePDFDocument(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_pdf_secondary_24dp, resizeToPercentage);
		}
		else if(isAudioFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_music_secondary_24dp, resizeToPercentage);
		}
		else if(isImageFile(mimeType) && !isPngFile(mimeType) && !isJPEGFile(mimeType) && !isGIFFile(mimeType) && !isTIFFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_image_secondary_24dp, resizeToPercentage);
		}
		else if(isVideoFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_video_secondary_24dp, resizeToPercentage);
		}
		else if(isTextFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_txt_secondary_24dp, resizeToPercentage);
		}
		else if(isArchiveFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_zip_secondary_24dp, resizeToPercentage);
		}
		else if(isPngFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_png_secondary_24dp, resizeToPercentage);
		}
		else if(isJPEGFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_jpg_secondary_24dp, resizeToPercentage);
		}
		else if(isGIFFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_gif_secondary_24dp, resizeToPercentage);
		}
		else if(isTIFFile(mimeType))
		{
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_tif_secondary_24dp, resizeToPercentage);
		}
		else
			typeIcon = NativePagesResourceProvider.getResizedResource(context, R.drawable.ic_file_type_generic_primary_48dp, resizeToPercentage);

		return typeIcon;
	}

	// The following set of methods detect what type of file the file passed as parameter is, based on its mime type.
	private static boolean isWordDocument(String mimeType)
	{
		// getMimeType never returns null, so these helpers always receive a string from the icon
		// methods.
		return StringUtils.equalsIgnoreCase(mimeType, "application/msword") || StringUtils.equalsIgnoreCase(mimeType, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
	}

	private static boolean isExcelDocument(String mimeType)
	{
		return StringUtils.equalsIgnoreCase(mimeType, "application/excel") ||
				StringUtils.equalsIgnoreCase(mimeType, "application/x-excel") ||
				StringUtils.equalsIgnoreCase(mimeType, "application/vnd.ms-excel") ||
				StringUtils.equalsIgnoreCase(mimeType, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	}

	private static boolean isJPEGFile(String mimeType)
	{
		return StringUtils.equalsIgnoreCase(mimeType, "image/jpeg");
	}

	private static boolean isPngFile(String mimeType)
	{
		return StringUtils.equalsIgnoreCase(mimeType, "image/png");
	}

	private static boolean isGIFFile(String mimeType)
	{
		return StringUtils.equalsIgnoreCase(mimeType, "image/gif");
	}

	private static boolean isTIFFile(String mimeType)
	{
		return StringUtils.equalsIgnoreCase(mimeType, "image/tiff");
	}

	private static boolean isPowerpointDocument(String mimeType)
	{
		return StringUtils.equalsIgnoreCase(mimeType, "application/powerpoint") || 
				        StringUtils.equalsIgnoreCase(mimeType, "application/vnd.ms-powerpoint") ||
				        StringUtils.equalsIgnoreCase(mimeType, "application/x-mspowerpoint") ||
				        StringUtils.equalsIgnoreCase(mimeType, "application/mspowerpoint") ||
				        StringUtils.equalsIgnoreCase(mimeType, "application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
				        StringUtils.equalsIgnoreCase(mimeType, "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
	}

	private static boolean isAdobePDFDocument(String mimeType)
	{
		return StringUtils.equalsIgnoreCase(mimeType, "application/pdf");
	}

	private static boolean isAudioFile(String mimeType)
	{
		// The prefix match covers every audio subtype. The image/, text/ and video/ checks work
		// the same way.
		return StringUtils.startsWith(mimeType, "audio/");
	}
	
	private static boolean isImageFile(String mimeType)
	{
		return StringUtils.startsWith(mimeType, "image/");
	}
	
	private static boolean isTextFile(String mimeType)
	{
		return StringUtils.startsWith(mimeType, "text/");
	}

	private static boolean isArchiveFile(String mimeType)
	{
		// TODO : Check which other archive types exist and check if the check is more relaxed ( think about *.?z* types also ?)
		return StringUtils.equalsIgnoreCase(mimeType, "application/zip") || 
							StringUtils.equalsIgnoreCase(mimeType, "application/x-compress") ||	
				            StringUtils.equalsIgnoreCase(mimeType, "application/x-compressed");
	}
		
	private static boolean isVideoFile(String mimeType)
	{
		return StringUtils.startsWith(mimeType, "video/");
	}
	
	/**
	 * Maps a file name or URL to a MIME type by its extension and never returns null. Null or
	 * empty input, no extension, or an extension unknown to MimeTypeMap all give
	 * application/octet-stream. Only the text after the last dot counts, so archive.tar.gz is
	 * looked up as gz.
	 */
	public static String getMimeType(String url)
	{
		String type = null;
		if(url != null && !StringUtils.isEmpty(url))
		{
			String extension = FilenameUtils.getExtension(url);// Isolate the extension from the file name
			extension = StringUtils.lowerCase(extension);

			if(extension != null && !StringUtils.isEmpty(extension))
			{
			    MimeTypeMap mime = MimeTypeMap.getSingleton();
			    type = mime.getMimeTypeFromExtension(extension);
			    if(type == null)
			    	type = "application/octet-stream";
			}
			else// File without extension. Assign generic file mime type
				type = "application/octet-stream";
		}
		else
			type = "application/octet-stream";
	    return type;
	}
}
