package com.tp.teleprompter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tp.teleprompter";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "31344341373832";
  // Fields from default config.
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.0.0";
}
