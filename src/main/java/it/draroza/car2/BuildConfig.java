package it.draroza.car2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.draroza.car2mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "2.3.0";
  public static final String API_BASE_URL = System.getProperty("car2.apiBaseUrl", "https://backend.example/api");
  public static final String AZIENDE_URL = System.getProperty("car2.aziendeUrl", "https://portal.example/aziende");
}
