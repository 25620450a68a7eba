package org.sytavik.wbpalmstar.widgetone.liujiu11506208;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.sytavik.wbpalmstar.widgetone.liujiu11506208";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 202062;
  public static final String VERSION_NAME = "2.2.0";
}
