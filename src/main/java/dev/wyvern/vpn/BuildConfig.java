package dev.wyvern.vpn;

/**
 * Automatic build-time configuration for the project.
 */
public final class BuildConfig {
  /**
   * The build type.
   */
  public static final String BUILD_TYPE = "release";

  /**
   * Whether this is a debug build.
   */
  public static final boolean DEBUG = false;

  /**
   * The application id.
   */
  public static final String APPLICATION_ID = "dev.wyvern.vpn";

  /**
   * The version code.
   */
  public static final int VERSION_CODE = 61247066;

  /**
   * The version name.
   */
  public static final String VERSION_NAME = "0.1.0";
}
