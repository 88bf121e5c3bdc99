package il.lansafen.kesher;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "il.lansafen.kesher";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 91;
  public static final String VERSION_NAME = "0.91-ipmap";
  public static final String ALPHA_DEVICE_TOKEN = "YOUR_ALPHA_DEVICE_TOKEN";
}
