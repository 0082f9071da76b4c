package com.melnelia.activate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnelia.activate";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20020000;
  public static final String VERSION_NAME = "2.2.0";
  public static final String GIT_HASH = "ada41be5";
}
