package se.velberel.vr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.velberel.vr";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.3";
  public static final int VERSION_CODE = 4;
}
