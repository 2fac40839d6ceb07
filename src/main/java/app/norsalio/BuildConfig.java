package app.norsalio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.norsalio";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.51";
  public static final int VERSION_CODE = 51;
  public static final String SERVER_URL = "https://api-server.example/";
}
