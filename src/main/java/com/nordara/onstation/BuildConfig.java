package com.nordara.onstation;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.onstation";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 274;
  public static final String VERSION_NAME = "2.3.1";
  public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
  public static final String MS_APPCENTER_APP_SECRET = "YOUR_APPCENTER_APP_SECRET";
  public static final String ARCGIS_LICENSE = "YOUR_ARCGIS_LICENSE";
  public static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
  public static final String PUB_KEY = "YOUR_PUBLISH_KEY";
  public static final String SUB_KEY = "YOUR_SUBSCRIBE_KEY";
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
  public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
  public static final String USER_POOL_ID = "YOUR_USER_POOL_ID";
  public static final String TEST_BUCKET_NAME = "YOUR_TEST_BUCKET_NAME";
  public static final String TEST_IDENTITY_POOL_ID = "YOUR_TEST_IDENTITY_POOL_ID";
}
