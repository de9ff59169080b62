package com.dorbefen.tslocationmanager;

public final class BuildConfig {
  public static final boolean isDebug = false;
  public static final String applicationId = "com.dorbefen.tslocationmanager";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 52;
  public static final String versionName = "2.11.2";
}
