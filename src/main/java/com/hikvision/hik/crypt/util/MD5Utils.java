package com.hikvision.hik.crypt.util;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Utils {

    /**
     * The lower-case 32-character hex MD5 of the string's UTF-8 bytes.
     */
    public static String calculateMD5(String input) {
        // The result is always 32 characters, so it compares as a fixed-width string.
        return DigestUtils.md5Hex(input);
    }
}
