package com.bratenor.gzwys;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bratenor.gzwys.lgb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lgb";
  public static final int VERSION_CODE = 106;
  public static final String VERSION_NAME = "1.0.6";
  // Field from product flavor: lgb
  public static final String SERVER_URL = "http://203.0.113.10:82/";
  public static final String TYPE = "lgb";
}
