package elrotia.pulvitickets;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "elrotia.pulvitickets";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 8;
  // Field from default config.
  public static final String VERSION_NAME = "1.7";
}
