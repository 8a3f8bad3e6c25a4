package app.sparkle.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "app.sparkle.mobile.local";
  public static final String BUILD_TYPE = "debug";
  public static final String SPARKLE_SERVER_URL = "https://app-server.example";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "0.54.1-test";
}
