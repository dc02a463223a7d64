package io.alsabex.fluxs;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.alsabex.fluxs";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final String FLAVOR = "rustore";

    public static final String APP_UPDATE_BASE_URL = "";

    public static final String DISTRIBUTION_CHANNEL = "rustore";

    public static final String PUBLIC_INSTALL_URL = "https://www.rustore.ru/catalog/app/io.alsabex.fluxs";

    public static final boolean SELF_UPDATE_ENABLED = false;

    public static final int VERSION_CODE = 225;

    public static final String VERSION_NAME = "1.1.225";
}
