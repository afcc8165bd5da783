package org.apache.weex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_TRACE = false;
  public static final String APPLICATION_ID = "org.apache.weex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.30.1";
  // Fields from build type: release
  public static final String JSInterpolatorName = "jsc";
  public static final String buildVersion = "0.30.1";
  public static final String buildJavascriptFrameworkVersion = "";
}
