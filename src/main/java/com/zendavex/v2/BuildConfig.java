package com.zendavex.v2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.zendavex.v2";
  public static final String BUILD_TYPE = "release";
  public static final String MOBILE_JS_UPDATER_BACKEND_URL = "https://backend.app.example";
  public static final boolean MOBILE_JS_UPDATER_ENABLED = Boolean.parseBoolean("true");
  public static final String MOBILE_NATIVE_VERSION = "51";
  public static final int VERSION_CODE = 24477;
  public static final String VERSION_NAME = "1.30.6";
  public static final String REACT_NATIVE_DEBUG_SERVER_HOST = "";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
