package renmevio.flaremessaging;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "renmevio.flaremessaging";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "messageless";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "1.6.1";
}
