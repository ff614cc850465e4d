package app.lorsaza.live;

/**
 * Automatic generated class with build configuration variables
 */

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tm.info.drix";
    public static final String REMOTE_UPDATE_URL = "http://updates.example/files/update.php?p=tv&s=";
    public static final String USER_AGENT = "Androidbox3.0";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "drix";
    public static final int VERSION_CODE = 33;
    public static final String VERSION_NAME = "3.0";
}
