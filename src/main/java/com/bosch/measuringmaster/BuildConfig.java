package com.bosch.measuringmaster;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bosch.boschmeasureon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "measureon";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.3.8";

  public static final boolean NA = true;
  public static final String PROJECT_FOLDER = "Bosch MeasureOn";
}
