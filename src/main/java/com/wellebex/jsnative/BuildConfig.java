package com.wellebex.jsnative;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.wellebex.jsnative";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.00.09.03.20260115";
  public static final String LIBRARY_PACKAGE_NAME = "com.wellebex.jsnative";
  public static final boolean ENABLE_TRACE = false;
}
