package com.hikvision.hik.crypt;

/**
 * Hands DHCryptUtils the class whose static methods it calls by reflection.
 */
public class CloaderDHI {

    /**
     * Null until loaderInitlize runs. DHCryptUtils then throws
     * DHCryptErrorCode.CLOADER_NOT_INIT_EXCEPTION, as the loader test checks.
     */
    public static Class<?> dcuClass;

    /**
     * keyPart, salt, iteration, keysize and algorithm stay because callers pass them; DHCryptCore
     * ships in clear, so nothing is decoded with them.
     */
    public static void loaderInitlize(String keyPart, String salt, int iteration, int keysize, String algorithm) {
        dcuClass = DHCryptCore.class;
    }
}
