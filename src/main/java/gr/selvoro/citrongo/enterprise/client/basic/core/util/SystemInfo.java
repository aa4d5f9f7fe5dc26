/*
 * Gathers device, memory, storage, screen, locale and identifier facts from Android system
 * services and Build constants, and packs them into a JSON document. Callers get an instance from
 * the static factories, which wrap the given Context. Each getter reads live values when called,
 * and nothing is cached. getSystemInfoJSONObject calls the getters in turn and nests their results
 * under a "systeminfo" key. getSystemInfoJsonString turns that object into text, or returns null
 * and logs if building it throws.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;

import java.io.File;
import java.text.NumberFormat;

import org.json.JSONObject;

import timber.log.Timber;

public class SystemInfo {
    /**
     * Context used for system services, resources and the content resolver; it is set once in the
     * constructor.
     */
    private Context context;
    
    /**
     * Builds a fresh instance on every call; there is no shared or cached instance.
     */
    public static SystemInfo getSystemInfo(Context context)
    {
        return new SystemInfo(context);
    }

    /**
     * Returns the JSON text in one step, or null when building it fails, the same as
     * getSystemInfoJsonString.
     */
    public static String getSystemInfoJson(Context context)
    {
        return (new SystemInfo(context)).getSystemInfoJsonString();
    }

    private SystemInfo(Context context)
    {
        this.context = context;
    }
    
    public String getArchitecture()
    {
        // JVM system property for the CPU architecture; if it is null, the JSON builder stores an
        // empty string instead.
        return System.getProperty("os.arch");
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public long getTotalMemory()
    {
        // Stays 0 below API 16, where MemoryInfo has no totalMem field, so callers must read 0 as
        // unknown.
        long totalMemory = 0;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        {

        	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        	activityManager.getMemoryInfo(mi);
        	totalMemory = mi.totalMem;
        }
        else
        {
        	Timber.w("Could not get total memory. Not available ");
        }
        return totalMemory;
    }
    
    public long getAvailableMemory()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is the RAM currently available to the system, in bytes, read fresh on each
        // call.
        return mi.availMem;
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public long getAvailableStorage()
    {
        // Reports free bytes on external storage only when its state is "mounted"; any other state
        // leaves the result at 0.
        long storageAvailable = 0;
        String status = Environment.getExternalStorageState();
        if (TextUtils.equals(status, "mounted"))
        {
            StatFs externalStorageStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
            	storageAvailable = externalStorageStat.getAvailableBytes();
            }
            else
            {
            	// Both factors are widened to long before multiplying so large volumes don't
            	// overflow int: 4096-byte blocks times 1,000,000 free blocks gives 4,096,000,000,
            	// which is past the int limit.
            	storageAvailable = (long) externalStorageStat.getBlockSize() * (long) externalStorageStat.getAvailableBlocks();
            }
        }
        return storageAvailable;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public long getAvailableInternalMemorySize() 
    {
        // Measures the data partition rather than external storage; this is the figure the JSON
        // reports under "storage".
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return stat.getAvailableBytes();
        }
        else
        {
            // Assigning both values to long first makes the product below a long multiplication.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
    }
    
    private float getScreenScale()
    {
        return context.getResources().getDisplayMetrics().density;
    }

    private int getScreenHeight()
    {
        // Divides pixels by density to get density-independent units, truncated by the int cast:
        // 1920 px at density 3.0 gives 640.
        return (int)(context.getResources().getDisplayMetrics().heightPixels/context.getResources().getDisplayMetrics().density);
    }

    private int getScreenWidth()
    {
        return (int)(context.getResources().getDisplayMetrics().widthPixels/context.getResources().getDisplayMetrics().density);
    }
    
    public int getScreenWidthPixels()
    {
      return context.getResources().getDisplayMetrics().widthPixels;
    }
    
    public int getScreenHeightPixels()
    {
      return context.getResources().getDisplayMetrics().heightPixels;
    }

    public String getGoApiVersion()
    {
        return GlobalApplicationContext.getGOApiVersion();
    }
    
    public String getOSName()
    {
        return "Android";
    }

    public String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceType()
    {
        // Build.MODEL is reported as the device type, with surrounding whitespace trimmed.
        return Build.MODEL.trim();
    }
    
    public String getDeviceManufacturer()
    {
        return Build.MANUFACTURER.trim();
    }
    
    public String getIMEI()
    {
    	// Stays null when there is no telephony service or when the read is refused with a
    	// SecurityException; both cases are logged.
    	String deviceId = null;
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	if (telephonyManager != null)
    	{
    		try
    		{
    			deviceId = telephonyManager.getDeviceId();
    		}
    		catch (SecurityException e)
    		{
    			Timber.w(e, "Could not get IMEI.");
    		}
    	}
    	else
    	{
    		Timber.w("Could not get IMEI.");
    	}
    	return deviceId;
    }

    public String getUUID()
    {
       // The Secure ANDROID_ID setting, reported under the "uuid" key.
       return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }
    
    public String getSerial()
    {
        return Build.SERIAL;
    }

    public String getCountry()
    {
        return context.getResources().getConfiguration().locale.getCountry();
    }
    
    public String getLanguage()
    {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public String getCurrency()
    {
        // Uses the default-locale currency format, not the Configuration locale that getCountry
        // and getLanguage read, so the two can differ.
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        return nf.getCurrency().getSymbol();
    }

    /**
     * Throws if any JSON put fails; getSystemInfoJsonString catches that exception.
     */
    public JSONObject getSystemInfoJSONObject() throws Exception
    {
    	String architecture = getArchitecture();
        String totalmemory = String.valueOf(getTotalMemory());
        String freememory = String.valueOf(getAvailableMemory());
        // "storage" carries the free space on the internal data partition, not the
        // getAvailableStorage figure.
        String storage = String.valueOf(getAvailableInternalMemorySize());
        String screenwidth = String.valueOf(getScreenWidth());
        String screenheight = String.valueOf(getScreenHeight());
        String screenscale = String.valueOf(getScreenScale());
        String screenwidthpixels = String.valueOf(getScreenWidthPixels());
        String screenheightpixels = String.valueOf(getScreenHeightPixels());
        String goapi = getGoApiVersion();
        String os = getOSName();
        String version = getOSVersion();
        String devicetype = getDeviceType();
        String manufacturer = getDeviceManufacturer();
        String imei = getIMEI();
        String uuid = getUUID();
        String serial = getSerial();
        String country = getCountry();
        String language = getLanguage();
        String currency = getCurrency();

        JSONObject result = new JSONObject();
        JSONObject systemInfo = new JSONObject();
        
        // String fields that come back null are stored as empty strings, so the key is still
        // present.
        systemInfo.put("architecture", (architecture != null)?architecture:"");
        systemInfo.put("totalmemory", (totalmemory != null)?totalmemory:"");
        systemInfo.put("freememory", (freememory != null)?freememory:"");
        systemInfo.put("storage", (storage != null)?storage:"");
        systemInfo.put("screenwidth", (screenwidth != null)?screenwidth:"");
        systemInfo.put("screenheight", (screenheight != null)?screenheight:"");
        systemInfo.put("screenscale", (screenscale != null)?screenscale:"");
        systemInfo.put("screenwidthpixels", (screenwidthpixels != null)?screenwidthpixels:"");
        systemInfo.put("screenheightpixels", (screenheightpixels != null)?screenheightpixels:"");
        systemInfo.put("goapi", (goapi != null)?goapi:"");
        systemInfo.put("os", (os != null)?os:"");
        systemInfo.put("version", (version != null)?version:"");
        // devicemodel and devicedescription are sent as empty strings; the model string goes under
        // devicetype.
        systemInfo.put("devicemodel", "");
        systemInfo.put("devicetype", (devicetype != null)?devicetype:"");
        systemInfo.put("manufacturer", (manufacturer != null)?manufacturer:"");
        systemInfo.put("devicedescription", "");
        // For these six keys a null value is passed to put, and in org.json that removes the key,
        // so an unavailable IMEI, for example, is left out rather than sent empty.
        systemInfo.put("imei", (imei != null)?imei:null);
        systemInfo.put("uuid", (uuid != null)?uuid:null);
        systemInfo.put("serial", (serial != null)?serial:null);
        systemInfo.put("country", (country != null)?country:null);
        systemInfo.put("language", (language != null)?language:null);
        systemInfo.put("currency", (currency != null)?currency:null);
        // Wraps the fields so the output reads {"systeminfo":{...}}.
        result.put("systeminfo", systemInfo);
        
        return result;
    }

    public String getSystemInfoJsonString()
    {
    	// Left null when building the object throws; the exception is logged and not rethrown.
    	String result = null;
    	try
        {
            JSONObject systemInfoObject = getSystemInfoJSONObject();
            result = systemInfoObject.toString();
        }
        catch(Exception e)
        {
            Timber.w(e, "Could not get system info json.");
        }
    	return result; 
    }
}
