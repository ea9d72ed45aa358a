package com.ixvatec;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvatec";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.123";
  public static final long TIMESTAMP = 1737378381563L;
  public static final int VERSION_CODE = 123;
}
