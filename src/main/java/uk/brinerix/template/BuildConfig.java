package uk.brinerix.template;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.app";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "exampletv";

  public static final int VERSION_CODE = 60;

  public static final String VERSION_NAME = "3.0.60 - P.728c6cca0";

  public static final String APP_CODE = "example";

  public static final Boolean HAS_ADS = true;

  public static final Boolean IS_CRASHLYTICS_AVAILABLE = false;

  public static final boolean LOCAL_OFFLINE = true;

  public static final String BASE_URL = "https://beacon.playback.api.brightcove.com/exampletv/api/";

  public static final boolean FORCE_SIDE_MENU = false;

  public static final boolean SHOW_API_CHOOSER = true;
}
