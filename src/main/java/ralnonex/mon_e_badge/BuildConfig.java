package ralnonex.mon_e_badge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ralnonex.mon_e_badge";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20102;
  public static final String VERSION_NAME = "Mon e-badge 2.1.2";
}
