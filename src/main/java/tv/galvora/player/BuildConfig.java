package tv.galvora.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "tv.galvora.player";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.4.3";

    public static final boolean DEBUG = false;
}
