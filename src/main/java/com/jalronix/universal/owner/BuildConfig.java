package com.jalronix.universal.owner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalronix.universal.owner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10311;
  public static final String VERSION_NAME = "1.3.11";
  public static final String SECURITY_POLICY_HTML = "https://owner-app.example/ysxy";
  public static final String USER_PROTOCOL_HTML = "https://owner-app.example/yhxy";
}
