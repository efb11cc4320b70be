package jp.co.galmemex.biz.util.rfid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.galmemex.biz.util.rfid.keyence";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "keyence";
  public static final int VERSION_CODE = 26010901;
  public static final String VERSION_NAME = "1.1.2_r26010901";
}
