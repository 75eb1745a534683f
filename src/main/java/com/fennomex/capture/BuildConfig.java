package com.fennomex.capture;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fennomex.capture";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.0.0";
  public static final int VERSION_CODE = 53;
}
