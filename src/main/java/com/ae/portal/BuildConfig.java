package com.ae.portal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vb8prod.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vb8prodProd";
  public static final int VERSION_CODE = 3272;
  public static final String VERSION_NAME = "1.0.76";
  public static final String FLAVOR_app = "vb8prod";
  public static final String FLAVOR_environment = "prod";
  public static final boolean useSLEDomain = false;
  public static final Boolean localStaticResource = Boolean.valueOf("true");
  public static final Boolean shouldInterceptRequest = Boolean.valueOf("false");
  public static final String WRAP_URL = "";
  public static final String analyticsAppkey = "";
  public static final String agentChannelName = "";
  public static final String agentid = "";

  public static final String wlCode = "vb8";
}
