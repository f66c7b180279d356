package com.dranonix.gof;

/**
 * 自动生成的构建配置文件。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.arenaofstarsonline.chof";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "gameArmv7";
    public static final int VERSION_CODE = 17350;
    public static final String VERSION_NAME = "4.2.32.34";
    // Field from product flavor: game
    public static final String FLAVOR_package = "game";
    // Field from product flavor: armv7
    public static final String FLAVOR_abi = "armv7";
}
