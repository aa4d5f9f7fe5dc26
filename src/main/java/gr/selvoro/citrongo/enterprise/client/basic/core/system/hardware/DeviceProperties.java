package gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import timber.log.Timber;

public class DeviceProperties
{
    /**
     * Device ScreeenDensity.
     */
    public enum ScreeenDensity
    {
        Default,
        UltraLow,
        Low,
        Medium,
        High,
        ExtraHigh,
        ExtraExtraHigh,
        ExtraExtraExtraHigh,
        UltraHigh,
    }
    /**
     * Status Bar Height (Low Density Screen)
     */
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    /**
     * Status Bar Height (Medium Density Screen)
     */
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    /**
     * Status Bar Height (High Density Screen)
     */
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

    /**
     * Status Bar Height (Extra-High Density Screen)
     */
    private static final int XTRA_HIGH_DPI_STATUS_BAR_HEIGHT = 50;


    // --------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------

    /**
     * File name used to store the Android Id in Internal Storage.
     */
    private static final String INSTALLATION_UUID_FILE = "android-id.uuid";

    // --------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------

    /**
     * Fake Unique IMEI for the application. This needed to support tablets and other devices that have no IMEI
     * and to support emulators in general.
     */
    private static String DEVICE_IMEI = null;
    
    /**
     * Unique Android_ID for the application.
     */
    private static String DEVICE_ANDROID_ID = null;

    // --------------------------------------------------------------------------------------
    // Application Device Properties Methods
    // --------------------------------------------------------------------------------------

    /**
     * Returns the device type, expressed as the WebView user agent.
     */
    public static String getDeviceType()
    {
        // Builds a WebView on each call through getUserAgent, with the same threading requirement.
        return getUserAgent();
    }

    /**
     * Get the Screen Height of the current device.
     */
    public static int getScreenHeight()
    {
        // Display metrics follow the current configuration, so width and height swap when the
        // screen rotates.
        DisplayMetrics dm = GlobalApplicationContext.getGlobalApplicationContext().getResources().getDisplayMetrics();

        return dm.heightPixels;
    }

    /**
     * Get the Screen Width of the current device.
     */
    public static int getScreenWidth()
    {
        DisplayMetrics dm = GlobalApplicationContext.getGlobalApplicationContext().getResources().getDisplayMetrics();

        return dm.widthPixels;
    }
    
    /**
     * Get the Screen Height of the current device for server communication
     */
    public static int getScreenHeightForServer()
    {
        // Same value as getScreenHeight, in physical pixels.
        return getScreenHeight();
    }

    /**
     * Get the Screen Width of the current device for server communication
     */
    public static int getScreenWidthForServer()
    {
        return getScreenWidth();
    }

    /**
     * Returns the logical density of the display. This is a scaling factor for the Density Independent Pixel unit, 
     * where one DIP is one pixel on an approximately 160 dpi screen (for example a 240x320, 1.5"x2" screen), providing 
     * the baseline of the system's display. Thus on a 160dpi screen this density value will be 1; on a 120 dpi screen 
     * it would be .75; etc.  
     *
     * @return A scaling factor for the Density Independent Pixel unit.
     */
    public static float getScreenDensity()
    {
        DisplayMetrics dm = GlobalApplicationContext.getGlobalApplicationContext().getResources().getDisplayMetrics();
        
        return dm.density;
    }

    /**
     * Returns the screen density category, derived from the dots-per-inch of the display.
     *
     * @return The screen density category.
     */
    public static ScreeenDensity getScreenDensityDPI()
    {
        DisplayMetrics dm = GlobalApplicationContext.getGlobalApplicationContext().getResources().getDisplayMetrics();
        if (dm.densityDpi <= 120 && dm.heightPixels <= 320){
            return ScreeenDensity.UltraLow;
        }
        else if (dm.densityDpi <= 120){
            return ScreeenDensity.Low;
        }
        else if (dm.densityDpi > 120 && dm.densityDpi < 240){
            return ScreeenDensity.Medium;
        }
        else if (dm.densityDpi >= 240 && dm.densityDpi < 320){
            return ScreeenDensity.High;
        }
        else if (dm.densityDpi >= 320 && dm.densityDpi < 480){
            return ScreeenDensity.ExtraHigh;
        }
        else if (dm.densityDpi >= 480 && dm.densityDpi < 640 && dm.widthPixels >= 1080){
            // same density range as ExtraExtraHigh, told apart by a width of at least 1080 pixels
            return ScreeenDensity.UltraHigh;
        }
        else if (dm.densityDpi >= 480 && dm.densityDpi < 640){
            return ScreeenDensity.ExtraExtraHigh;
        }
        else if (dm.densityDpi >= 640){
            return ScreeenDensity.ExtraExtraExtraHigh;
        }
        else{
            return ScreeenDensity.High;
        }
    }

    /**
     * Method returns the status bar height in pixels based on the target Screeen density.
     * @return statusBarHeight
     */
    public static int getStatusBarHeight(){

        int statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;

        ScreeenDensity screeenDensity = getScreenDensityDPI();

        // UltraLow, ExtraExtraHigh, UltraHigh and ExtraExtraExtraHigh keep the High default of 38.
        if(screeenDensity == ScreeenDensity.Low)
            statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
        else if(screeenDensity == ScreeenDensity.Medium)
            statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
        else if(screeenDensity == ScreeenDensity.High)
            statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
        else if(screeenDensity == ScreeenDensity.ExtraHigh)
            statusBarHeight = XTRA_HIGH_DPI_STATUS_BAR_HEIGHT;

        return statusBarHeight;
    }

    /**
     * The exact physical pixels per inch of the screen in the X dimension.
     */
    public static float getXScreenPixelsPerInch()
    {
        DisplayMetrics dm = GlobalApplicationContext.getGlobalApplicationContext().getResources().getDisplayMetrics();
        
        return dm.xdpi;
    }

    /**
     * The exact physical pixels per inch of the screen in the Y dimension.
     */
    public static float getYScreenPixelsPerInch()
    {
        DisplayMetrics dm = GlobalApplicationContext.getGlobalApplicationContext().getResources().getDisplayMetrics();
        
        return dm.ydpi;
    }

    // --------------------------------------------------------------------------------------
    // Application Android_ID Methods
    // --------------------------------------------------------------------------------------

    /**
     * The IMEI: 15-digit string unique to a device.
     * @return Returns the Android IMEI
     */
    public static String getDeviceIMEI()
    {
        return getDeviceIMEI(GlobalApplicationContext.getGlobalApplicationContext());
    }
    
    /**
     * Method, if telephony services are available this method returns
     * the unique device number (for phones it's the IMEI and MEID/ESN for CDMA).
     * If we cannot get the ID from the telephony system, we use our own solution.
     * This method returns only a unique Identifier, if you need a Android-Device-ID
     * please try the method getDeviceID().
     * In an emulator a pseudo unique emulator ID is used instead.
     *
     * @param context
     */
    private static String getDeviceIMEI(Context context)
    {
        // The first resolved id is kept in a static field and never recomputed in this process.
        if (DEVICE_IMEI == null)
        {
            if (isRunningOnEmulator())
            {
                DEVICE_IMEI = uniqueEmulatorID(context);
            }
            else
            {
                final TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService
                        (Context.TELEPHONY_SERVICE));
                // Requires the READ_PHONE_STATE permission. Without it, and on recent platform
                // versions, the platform throws SecurityException and the id stays null.
                try
                {
                    DEVICE_IMEI = telephonyManager.getDeviceId();
                }
                catch (SecurityException e)
                {
                    Timber.w(e, "Could not get IMEI.");
                }
            }

            // Covers both a null emulator id and devices without telephony id, such as tablets.
            if (DEVICE_IMEI == null)
                DEVICE_IMEI = uniqueTabletId(context);
        }
        return DEVICE_IMEI;
    }
    
    /**
     * Returns the installation id of the application. On first use the id is written to a file
     * in the store data directory and read back from there afterwards.
     * If the file cannot be used, the device IMEI is returned instead.
     */
    public static synchronized String getAndroidId()
    {
        // Cached for the process lifetime once set. The method is synchronized so concurrent first
        // callers do not both create the file.
        if (DEVICE_ANDROID_ID == null)
        {
            final Context context = GlobalApplicationContext.getGlobalApplicationContext();
            final File installation = new File(FileSystemLocations.getStoreDataDirPath(), INSTALLATION_UUID_FILE);

            try
            {
                // The file stores whatever getDeviceIMEI returns on first run, so later runs read
                // back that value rather than recomputing it.
                if (!installation.exists())
                    writeInstallationFile(installation, context);
                // Read back even right after writing, so the returned id is always the file
                // content when no exception occurs.
                DEVICE_ANDROID_ID = readInstallationFile(installation);
            }
            catch (Exception e)
            {
                // Any failure to create, write or read the file falls back to the in-memory device
                // id, which is not persisted.
                DEVICE_ANDROID_ID = getDeviceIMEI(context);
            }
            Timber.d("DeviceProperties - AndroidId: " + DEVICE_ANDROID_ID);
        }
        return DEVICE_ANDROID_ID;
    }

    /**
     * Returns an alphanumeric code that identifies the device, built from the device id,
     * the SIM serial number and the ANDROID_ID.
     * <p/>
     * NOTE: Can give duplicates at times even across different android platforms.
     * No way to 100% guarantee IDs doesn't create duplicates
     */
    public static String getDeviceID()
    {
        TelephonyManager tm = (TelephonyManager) GlobalApplicationContext.getGlobalApplicationContext().getSystemService(Context
                .TELEPHONY_SERVICE);

        String tmDevice, tmSerial, androidId;
        // Concatenating with "" turns a null result into the text "null", so a missing device id
        // or SIM serial still hashes instead of throwing.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + Settings.Secure.getString(GlobalApplicationContext.getGlobalApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Most significant 64 bits come from the ANDROID_ID hash; least significant combine the
        // device id hash shifted left 32 with the SIM serial hash. For example, hashes 1 and 2
        // give 0x0000000100000002. The same three inputs always give the same UUID.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        return deviceUuid.toString();

    }

    /**
     * Returns the value of the "User-Agent" HTTP request header.
     *
     * @return This system's default user agent.
     */
    public static String getUserAgent()
    {
        // A new WebView is built on every call, and WebView construction is normally required to
        // run on the main thread.
        WebView webView = new WebView(GlobalApplicationContext.getGlobalApplicationContext());
        WebSettings webSetting = webView.getSettings();

        String userAgent = "";

        // A null settings object yields an empty user agent.
        if (webSetting != null)
            userAgent = webSetting.getUserAgentString();

        webView.destroy();
        return userAgent;
    }

    /**
     * Checks if the app currently runs on emulator or real device
     * @return true if the device running the app is an emulator
     */
	public static boolean isRunningOnEmulator()
    {
        // Underscores are optional in the pattern, so any PRODUCT containing "sdk" matches, e.g.
        // "sdk_gphone_x86" or "google_sdk".
        return Build.PRODUCT.matches(".*_?sdk_?.*");
    }

    /**
     * Return pseudo unique ID only for  an android emulator
     *
     * @return ID
     */
    private static String uniqueEmulatorID(Context context)
    {
        return UniqueDeviceIdentifier.getId(context, false);
    }

    /**
     * Return pseudo unique ID for a device without IMEI, such as a tablet.
     * @return Returns unique_id
     */
    private static String uniqueTabletId(Context context)
    {
        return UniqueDeviceIdentifier.getId(context, true);
    }

    /**
     * The hasSufficientSpaceOnInternalStorage: check if there is sufficient space in the app's internal storage
     * @return true if the given space is available
     */
    public static boolean hasSufficientSpaceOnInternalStorage(long requiredSpace)
    {
        final long availableMemorySize = getAvailableInternalMemorySize();

        Timber.d("hasSufficientSpaceOnInternalStorage() - required :" + String.valueOf(requiredSpace) + ",available:" + String.valueOf
                (availableMemorySize));

        // Strictly greater: available space equal to the requirement counts as insufficient.
        return (availableMemorySize > requiredSpace);
    }

    /**
     * The getAvailableInternalMemorySize: get the app's available (unclaimed space) internal storage
     * @return space in bytes
     */
    @SuppressWarnings("deprecation")
	public static long getAvailableInternalMemorySize()
    {
        final File path = Environment.getDataDirectory();
        final StatFs stat = new StatFs(path.getPath());

        long blockSize;
        long availableBlocks;

        // The long getters exist from API 18 on. Older releases only offer the int ones, which are
        // widened to long here so the product cannot overflow. For example, 4096-byte blocks ×
        // 1,000,000 blocks = 4,096,000,000 bytes, above the int maximum of 2,147,483,647.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        else
        {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return availableBlocks * blockSize;
    }

    /**
     * The getTotalInternalMemorySize: get the app's total internal storage
     * @return size in bytes
     */
    @SuppressWarnings("deprecation")
	public static long getTotalInternalMemorySize()
    {
        final File path = Environment.getDataDirectory();
        final StatFs stat = new StatFs(path.getPath());

        long blockSize;
        long totalBlocks;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        }
        else
        {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }

        return totalBlocks * blockSize;
    }

    /**
     * The hasSufficientSpaceOnExternalStorage: check if there is sufficient space in the external storage.
     * (which includes Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MUSIC, etc)
     * .
     * @return true if the given space is available
     */
    public static boolean hasSufficientSpaceOnExternalStorage(long requiredSpace)
    {
        final long availableMemorySize = getAvailableExternalMemorySize();

        Timber.d("hasSufficientSpaceOnExternalStorage() - required :" + String.valueOf(requiredSpace) + ",available:" + String.valueOf
                (availableMemorySize));

        // Strictly greater, and an unmounted card reports -1, so even a requirement of 0 returns
        // false.
        return (availableMemorySize > requiredSpace);
    }

    /**
     * The getAvailableExternalMemorySize: get the available (unclaimed space) external storage
     * @return space in bytes or -1 if it's not available
     */
    @SuppressWarnings("deprecation")
	public static long getAvailableExternalMemorySize()
    {
        // A read-only mount is not MEDIA_MOUNTED, so it also yields -1 here.
        if (isExternalMemoryAvailable())
        {
            final File path = Environment.getExternalStorageDirectory();
            final StatFs stat = new StatFs(path.getPath());

            long blockSize;
            long availableBlocks;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            else
            {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }

            return availableBlocks * blockSize;
        }
        else
        {
            return -1;
        }
    }

    /**
     * The getTotalExternalMemorySize: get the total external storage
     * @return size in bytes or -1 if it's not available
     */
    @SuppressWarnings("deprecation")
	public static long getTotalExternalMemorySize()
    {
        if (isExternalMemoryAvailable())
        {
            final File path = Environment.getExternalStorageDirectory();
            final StatFs stat = new StatFs(path.getPath());

            long blockSize;
            long totalBlocks;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            }
            else
            {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
            }

            return totalBlocks * blockSize;
        }
        else
        {
            return -1;
        }
    }

    /**
     * External Storage Availability:
     * Checks to see if the media state for external storage is "mounted", in which case the media is available for reading
     * @return true if the MediaStore external storage can be access
     */
    public static boolean isExternalMemoryAvailable()
    {
        // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * External Storage Availability:
     * Checks to see if the media state for external storage is available and writable
     * @return true if the MediaStore external storage can be accessed and updated
     */
    public static boolean isExternalMemoryAvailableAndWriteable()
    {
        boolean isAvailable = false;
        boolean isWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            isAvailable = isWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // We can only read the media
            isAvailable = true;
            isWriteable = false;
        }
        else
        {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor
            // write
            isAvailable = isWriteable = false;
        }

        // True only for MEDIA_MOUNTED; read-only and every other state give false.
        return isAvailable && isWriteable;
    }

    /**
     * Private helper method for reading saved (serialized) Installation ID from file
     * @param installation
     * @throws IOException
     */
    private static String readInstallationFile(File installation) throws IOException
    {
        RandomAccessFile random_access_file = new RandomAccessFile(installation, "r");
        try
        {
            // The whole file is read into one array sized from its length.
            byte[] bytes = new byte[(int) random_access_file.length()];
            random_access_file.readFully(bytes);
            return new String(bytes, "UTF-8");
        }
        finally
        {
            random_access_file.close();
        }
    }

    /**
     * Private helper method for writing (serializing) the Installation ID to file
     * @param installation
     * @throws IOException
     */
    private static void writeInstallationFile(File installation, Context context) throws IOException
    {
        String id = getDeviceIMEI(context);
        FileOutputStream file_output_stream = new FileOutputStream(installation);
        try
        {
            // getBytes() uses the platform default charset, which is UTF-8 on Android, matching the
            // UTF-8 decode in readInstallationFile.
            file_output_stream.write(id.getBytes());
        }
        finally
        {
            file_output_stream.close();
        }
    }
}
