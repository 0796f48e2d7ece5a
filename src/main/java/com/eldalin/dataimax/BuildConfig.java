package com.eldalin.dataimax;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.eldalin.dataimax";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "online";
  public static final int VERSION_CODE = 2110010000;
  public static final String VERSION_NAME = "1.0.0";
  public static final String baseUrl = "https://retailapi.example";
  public static final String configName = "线上环境";
  public static final String dataIMaxServerHost = "https://b.example";
  public static final String pushServerHost = "push.example";
  public static final int pushServerPort = 9000;
}
