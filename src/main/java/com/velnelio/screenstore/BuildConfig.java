package com.velnelio.screenstore;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String BUILD_TYPE = "debug";

  public static final String APPLICATION_ID = "com.velnelio.screenstore";

  public static final String VERSION_NAME = "1.0.0";

  public static final int VERSION_CODE = 100;

  public static final String API_BASE_URL = "https://api.signage.example";
}
