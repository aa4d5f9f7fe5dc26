package gr.selvoro.citrongo.enterprise.client.basic;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gr.selvoro.citrongo.enterprise.client.basic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String GCM_API_KEY = "YOUR_GCM_SENDER_ID";
  public static final boolean IS_ANDROID = true;
  public static final boolean FILE_OPEN = true;
  public static final boolean FILE_PREVIEW = false;
  public static final boolean VIDEO_CAPTURE = true;
  public static final boolean USE_BARCODE = true;
  public static final boolean USE_ENCRYPTION = true;
  public static final boolean USE_FIPS = true;
  public static final boolean USE_SMART_OFFICE = true;
  public static final boolean IS_DEBUG_BUILT = false;
}
