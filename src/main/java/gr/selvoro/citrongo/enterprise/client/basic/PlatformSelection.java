/*
 * Fixed compile-time flags selecting Android and its features; the values equal IS_ANDROID,
 * FILE_OPEN, FILE_PREVIEW and VIDEO_CAPTURE in BuildConfig.
 */
package gr.selvoro.citrongo.enterprise.client.basic;

public class PlatformSelection


{

	public final static boolean isAndroid = true;
	public final static boolean isBlackberry = false;

	
	public static class SupportedFeatures
	{
		public final static boolean fileOpen = true;
		public final static boolean filePreview = false;
		public final static boolean videoCapture = true;
	}

	
}
