package com.bramenia.mub;

/** Build configuration for the debug build. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.disawersatta.app";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "1.0.0";

  public static final String SITE_URL = "https://app.example";

  public static final boolean PUSH = true;
}
