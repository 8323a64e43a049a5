package com.hikvision.hik.crypt;

/**
 * Hands Authentication the class whose static methods it calls by reflection.
 */
public class Cloader {

    /**
     * Null until loaderInitlize runs. Authentication then throws CLOADER_NOT_INIT_EXCEPTION
     * (0x9205), as the loader test checks.
     */
    public static Class<?> clzzClass;

    /**
     * keyPart and salt stay because callers pass them; IdentifyCore ships in clear, so nothing is
     * decoded with them.
     */
    public static void loaderInitlize(String keyPart, String salt) {
        clzzClass = IdentifyCore.class;
    }
}
