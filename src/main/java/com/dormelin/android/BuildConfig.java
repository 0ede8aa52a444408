package com.dormelin.android;

public final class BuildConfig {

  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.vendor.vision";
  public static final String APP_NAME = "SL Vision";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "3.1.10";
  public static final String ENVIRONMENT = "production";
  public static final String BRAND = "sl";
  public static final String SUPPORTED_PLATFORMS = "wpk,aa";
  public static final String OPEN_PLATFORMS = "wpk";
  public static final String DEFAULT_SERVER_URL = "wss://vision.vendor.example/api";
  public static final String DEFAULT_V8_ENDPOINT = "wss://api.vendor.example/api/v1/ws/holdem";
  public static final String SUPPORT_URL = "https://vendor.example";
  public static final String SUPPORT_HOST = "vendor.example";
  public static final boolean SHOWS_DIAGNOSTICS = false;
  public static final String DDZ_ACCOUNT_URL = "";
  public static final boolean DDZ_ACCOUNT_CLEARTEXT = false;
}
