package gr.quaratra.tv;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "gr.quaratra.tv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "1.1.27";
    // In-app update enabled.
    public static final boolean SELF_UPDATE = true;
    public static final String BUILD_DATE = "2026-11-16";
}
