package com.renteria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.renteria";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "btsdk14";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "4.0.1.14";
}
