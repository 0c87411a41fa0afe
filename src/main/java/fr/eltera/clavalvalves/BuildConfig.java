package fr.eltera.clavalvalves;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fr.eltera.clavalvalves";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 257;
  public static final String VERSION_NAME = "1.1.0";
}
