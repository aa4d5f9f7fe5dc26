package gr.selvoro.citrongo.enterprise.client;

public final class BuildConfig {
  public static final String APPLICATION_ID = "gr.selvoro.citrongo.enterprise.client";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String FLAVOR = "androidWorkspace";
  public static final String FLAVOR_platform = "android";
  public static final String FLAVOR_product = "workspace";
  public static final int VERSION_CODE = 3000004;
  public static final String VERSION_NAME = "2.7.1";
}
