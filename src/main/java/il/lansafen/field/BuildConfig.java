package il.lansafen.field;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "il.lansafen.field";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0";
  public static final int VERSION_CODE = 9190;
}
