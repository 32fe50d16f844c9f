package com.fendatro.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fendatro.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean SELF_UPDATE = Boolean.parseBoolean("true");
  public static final boolean REMINDER_GUARD = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 2350;
  public static final String VERSION_NAME = "1.2350";
}
