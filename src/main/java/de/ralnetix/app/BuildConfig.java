package de.ralnetix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.ralnetix.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.15";
  // Field from default config.
  public static final String BASE_URL = "https://backend.example";
}
